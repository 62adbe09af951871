/*
 * Parses firmware XML files and passes a public key to the serializer while parsing. The key is
 * read once in the constructor from a PEM classpath resource and reused for every later load, so
 * construction fails with InitializationException if it cannot be read.
 */
package at.draverel.esl.firmware;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.firmware.Firmware;
import at.draverel.toolkit.firmware.FirmwareXMLSerializer;
import at.draverel.toolkit.xml.SerializeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMReader;

public class FirmwareLoader {
	
	private static final String PUBLIC_KEY = "/licence/licence.public";
	
	private final FirmwareXMLSerializer firmwareXMLSerializer;
	
	private final PublicKey publicKey;

	
	public FirmwareLoader() throws InitializationException {
		firmwareXMLSerializer = new FirmwareXMLSerializer();
		publicKey = readPublicKey();
	}

	private PublicKey readPublicKey() throws InitializationException {
		try {
			final InputStream inputStream = getClass().getResourceAsStream(PUBLIC_KEY);
			final PEMReader keyReader = new PEMReader(new InputStreamReader(inputStream));
			try {
				// The resource must hold a public key in PEM form; any other object read from it
				// fails this cast.
				return (PublicKey) keyReader.readObject();	
			} finally {
				keyReader.close();
			}
		} catch (IOException exc) {
			throw new InitializationException(exc);
		}
	}
	
	public Firmware loadFirmware(final String firmwareFilename) throws SerializeException, FileNotFoundException {
		return loadFirmware(new File(firmwareFilename));
	}
	
	public Firmware loadFirmware(final File firmwareFile) throws SerializeException, FileNotFoundException {
		// Opened before the try, so a missing file throws FileNotFoundException with nothing left
		// to close. Once the stream is open, it is closed even when parsing throws.
		final InputStream inputStream = new FileInputStream(firmwareFile);
		try {
			return firmwareXMLSerializer.parseXML(inputStream, publicKey);
		} finally {
			StreamUtils.close(inputStream);
		}
	}
}
