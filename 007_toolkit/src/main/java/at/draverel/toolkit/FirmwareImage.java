/*
 * Holds firmware bytes, which may be decoded from Base64. The bytes are cloned on the way in and
 * out, and equality and hash compare their content.
 */
package at.draverel.toolkit;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * The raw bytes of a firmware image.
 */
public class FirmwareImage {

	private final byte[] bytes;

	public FirmwareImage(byte[] bytes) {
		this.bytes = bytes.clone();
	}

	public static FirmwareImage decode(String base64) throws InitializationException {
		// isBase64 checks characters only, so an empty string passes and gives an image of size 0.
		if (base64 == null || !Base64.isBase64(base64)) {
			throw new InitializationException("Firmware image is not valid Base64");
		}
		return new FirmwareImage(Base64.decodeBase64(base64));
	}

	public int getSize() {
		return bytes.length;
	}

	public byte getByte(int index) {
		return bytes[index];
	}

	public byte[] getBytes() {
		return bytes.clone();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof FirmwareImage && Arrays.equals(bytes, ((FirmwareImage) obj).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
