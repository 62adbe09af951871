package at.draverel.toolkit.firmware;

import at.draverel.toolkit.FirmwareImage;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.ArrayUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirmwareXMLSerializer implements XMLSerializer<Firmware> {

	/**
	 * Maximal amount of bytes are encrypted by one RSA operation.
	 */
	
	private static final int
	MAX_ENCRYPTION_BLOCK_SIZE = 117;
	
	/**
	 * Size of an encrypted block. This is equal to the amount of decrypted output bytes that are
	 * emitted by one RSA operation.
	 */
	
	private static final int
	ENCRYPTED_BLOCK_SIZE = 128;
	
	
	/**
	 * The XML toolkit is used to create the XML document with the firmware.
	 */
	
	private final XMLToolkit
	xmlToolkit;
	
	public FirmwareXMLSerializer() throws InitializationException{
		
		xmlToolkit = new XMLToolkit();
	}
	
	/**
	 * Creates a new XML document from a firmware object. A signature is attached to the firmware
	 * using the specified signing key.
	 * 
	 * @param firmware firmware object.
	 * @param privateKey key used for firmware signatures.
	 * @return XML document that corresponds to the firmware.
	 * @throws SerializeException if something goes wrong.
	 */
	
	public Document toXML(Firmware firmware, Key privateKey) throws SerializeException{
		
		Document document = xmlToolkit.newDocument();
		
		document.appendChild(toXML(document, firmware, privateKey));
		
		return document;
	}
	
	/**
	 * Creates a new XML document from a firmware object. The firmware image is AES encrypted
	 * using the specified key and initialization vector.
	 *
	 * @param firmware firmware object.
	 * @param secretKey AES key used to encrypt the firmware image.
	 * @param iv initialization vector used for the encryption.
	 * @return XML document that corresponds to the firmware.
	 * @throws SerializeException if something goes wrong.
	 */

	public Document toXML(Firmware firmware, Key secretKey, byte[] iv) throws SerializeException{

		Document document = xmlToolkit.newDocument();

		document.appendChild(toXML(document, firmware, secretKey, iv));

		return document;
	}
	
	/**
	 * Creates a new XML representation from a firmware object. A signature is attached to the firmware
	 * using the specified signing key.
	 * 
	 * @param document XML document where the XML representation is put to.
	 * @param firmware firmware object.
	 * @param privateKey key used for firmware signatures.
	 * @return XML element that corresponds to the firmware.
	 * @throws SerializeException if something goes wrong.
	 */
	
	public Element toXML(Document document, Firmware firmware, Key privateKey) throws SerializeException{
		
		try{
			
			/* Create XML document. */
			
			Element
			root = document.createElement("firmware");
			
			/* Add attributes. */
			
			root.setAttribute("device", Integer.toString(firmware.getDeviceType()));
			root.setAttribute("version", firmware.getVersion().getVersionString());
			
			/* Encrypt image and set XML element content. */
			
			root.setTextContent("\n" + encryptFirmwareImage(firmware.getFirmwareImage(), privateKey));
			
			return root;
		}
		catch(Exception exc){
			
			throw new SerializeException(exc);
		}
	}

	private Element toXML(Document document, Firmware firmware, Key aesKey, byte[] iv) throws SerializeException{

		try{

			/* Create XML document. */

			Element
			root = document.createElement("firmware");

			/* Add attributes. */

			root.setAttribute("device", Integer.toString(firmware.getDeviceType()));
			root.setAttribute("version", firmware.getVersion().getVersionString());

			/* Encrypt image and set XML element content. */

			Base64 base64 = new Base64();

			String ivBase64 = base64.encodeToString(iv);

			root.setTextContent("\n" + ivBase64 + aesEncryptFirmwareImage(firmware.getFirmwareImage(), aesKey, iv, base64));

			return root;
		}
		catch(Exception exc){

			throw new SerializeException(exc);
		}
	}

	/**
	 * Parses a firmware object from an XML representation. A signature must be attached to the
	 * firmware that is verified using the specified verification key.
	 * 
	 * @param element XML element that contains the XML representation.
	 * @param publicKey Key used to verify the firmware signature.
	 * @return firmware object that was parsed.
	 * @throws SerializeException if parsing does fail.
	 */
	
	public Firmware parseXML(Element element, Key publicKey) throws SerializeException{
		
		try{
			
			/* Get firmware image from XML. */
			
			FirmwareImage
			firmwareImage = getFirmwareImageFromString(element.getTextContent(), publicKey);

			return new Firmware(firmwareImage);
		}
		catch(Exception exc){
			
			throw new SerializeException(exc);
		}
	}
	
	/**
	 * Parses a firmware object from an XML file. A signature must be attached to the
	 * firmware that is verified using the specified verification key.
	 * 
	 * @param inputStream file input stream.
	 * @param publicKey Key used to verify the firmware signature.
	 * @return firmware object that was parsed.
	 * @throws SerializeException if parsing does fail.
	 */
	
	public Firmware parseXML(InputStream inputStream, Key publicKey) throws SerializeException{
		
		try{
			
			Element
			root = xmlToolkit.getDocumentRootFromInputStream(inputStream);
			
			return parseXML(root, publicKey);
		}
		catch(Exception exc){
			
			throw new SerializeException(exc);
		}
	}
	
	private String encryptFirmwareImage(FirmwareImage firmwareImage, Key privateKey) throws IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		
		/* Initialize an RSA cipher with the specified private key. */
		
		Cipher
		cipher = Cipher.getInstance("RSA");
		
		cipher.init(Cipher.ENCRYPT_MODE, privateKey);

		byte[] data = firmwareImage.getBytes();

		/* Split the data into blocks, each with a maximal size. */

		List<byte[]> blocks = splitIntoBlocks(data, MAX_ENCRYPTION_BLOCK_SIZE);

		/* Encrypt data block by block. */

		List<byte[]> encryptedBlocks = new ArrayList<byte[]>();

		int totalSize = 0;

		for(byte[] block: blocks){

			byte[] encryptedData = cipher.doFinal(block);

			encryptedBlocks.add(encryptedData);

			totalSize += encryptedData.length;
		}

		/* Combine all encrypted blocks to one byte array, which is then Base64 encoded. */

		byte[] encryptedData = new byte[totalSize];

		int destPosition = 0;

		for(byte[] block: encryptedBlocks){

			System.arraycopy(block, 0, encryptedData, destPosition, block.length);

			destPosition += block.length;
		}

		return new Base64().encodeToString(encryptedData);
	}

	private String aesEncryptFirmwareImage(FirmwareImage firmwareImage, Key aesKey,
										   byte[] iv, Base64 base64)
											throws NoSuchAlgorithmException,
											NoSuchProviderException,
											NoSuchPaddingException,
											InvalidKeyException,
											InvalidAlgorithmParameterException,
											IllegalBlockSizeException,
											BadPaddingException{
		/* Initialize an AES cipher with the specified key and initialization vector. */

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");

		IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

		cipher.init(Cipher.ENCRYPT_MODE, aesKey, ivParameterSpec);

		byte[] firmwareData = firmwareImage.getBytes();

		byte[] firmwareWithLength = new byte[firmwareData.length + 4];

		System.out.println("FirmwareDataLength: " + firmwareData.length);

		ByteBuffer bb = ByteBuffer.wrap(firmwareWithLength);

		bb.order(ByteOrder.LITTLE_ENDIAN);

		bb.putInt(firmwareData.length);
		bb.put(firmwareData);

		byte[] encryptedData = cipher.doFinal(firmwareWithLength);

		return base64.encodeToString(encryptedData);
	}
	
	private FirmwareImage getFirmwareImageFromString(String encryptedBase64String, Key key) throws  IllegalBlockSizeException, BadPaddingException, InitializationException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException{
		
		/* Initialize an RSA cipher with the specified public key. */
		
		Cipher
		cipher = Cipher.getInstance("RSA");
		
		cipher.init(Cipher.DECRYPT_MODE, key);
		
		/* Get Base64 encoded byte array out of the Base64 string. Then split the array in blocks that
		 * correspond to the RSA encryption block size.
		 */
		
		byte[] data = new Base64().decode(encryptedBase64String);
		
		List<byte[]>
		blocks = splitIntoBlocks(data, ENCRYPTED_BLOCK_SIZE);
		
		List<byte[]>
		decryptedBlocks = new ArrayList<byte[]>();
		
		int
		totalBlockSize = 0;
		
		/* Decrypt each block. */
		
		for(byte[] block: blocks){
			
			byte[]
			decryptedBlock = cipher.doFinal(block);
			
			decryptedBlocks.add(decryptedBlock);
			
			totalBlockSize += decryptedBlock.length;
		}
		
		/* Compose an array that holds all decrypted blocks. */
		
		byte[]
		decrypt = new byte[totalBlockSize];
		
		int
		destPosition = 0;
		
		for(byte[] block: decryptedBlocks){
			
			System.arraycopy(block, 0, decrypt, destPosition, block.length);
			
			destPosition += block.length;
		}
		
		/* Decode firmware image. */
		
		return FirmwareImage.decode(new Base64().encodeToString(decrypt));
	}
	
	private List<byte[]> splitIntoBlocks(byte[] data, int blockSize){
		
		List<byte[]> blocks = new ArrayList<byte[]>();
		
		int blockPosition = 0;
		
		while(((blockPosition + blockSize) <= data.length)){

			blocks.add(ArrayUtils.subarray(data, blockPosition, blockPosition + blockSize));

			blockPosition += blockSize;
		}
		
		int
		remainingBytes = data.length % blockSize;
		
		if (remainingBytes > 0)
			blocks.add(ArrayUtils.subarray(data, data.length - remainingBytes, data.length));
		
		return blocks;
	}
}
