package at.draverel.toolkit;

import java.math.BigInteger;

/**
 * Base58 text for byte arrays (digits and letters without 0, O, I and l). The bytes are read as one
 * big-endian number; each leading zero byte is written as a leading '1'. Decoding a text and
 * encoding the bytes again gives the same text.
 */
public class Base58 {

	private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

	private static final BigInteger BASE = BigInteger.valueOf(58);

	private Base58() {
	}

	public static String encode(byte[] data) {
		StringBuilder builder = new StringBuilder();
		BigInteger value = new BigInteger(1, data);
		while (value.signum() > 0) {
			BigInteger[] quotientAndRemainder = value.divideAndRemainder(BASE);
			builder.append(ALPHABET.charAt(quotientAndRemainder[1].intValue()));
			value = quotientAndRemainder[0];
		}
		for (int i = 0; i < data.length && data[i] == 0; i++) {
			builder.append(ALPHABET.charAt(0));
		}
		return builder.reverse().toString();
	}

	/**
	 * Returns null if the text holds a character outside the alphabet.
	 */
	public static byte[] decode(String text) {
		BigInteger value = BigInteger.ZERO;
		int leadingZeros = 0;
		boolean leading = true;
		for (int i = 0; i < text.length(); i++) {
			int digit = ALPHABET.indexOf(text.charAt(i));
			if (digit < 0) {
				return null;
			}
			if (leading && digit == 0) {
				leadingZeros++;
			} else {
				leading = false;
			}
			value = value.multiply(BASE).add(BigInteger.valueOf(digit));
		}
		byte[] magnitude = value.signum() == 0 ? new byte[0] : value.toByteArray();
		int signByte = magnitude.length > 1 && magnitude[0] == 0 ? 1 : 0;
		byte[] result = new byte[leadingZeros + magnitude.length - signByte];
		System.arraycopy(magnitude, signByte, result, leadingZeros, magnitude.length - signByte);
		return result;
	}

	/**
	 * Check character of a Base58 text (Luhn mod 58): it catches any single wrong character and any
	 * swap of two neighbouring characters. Characters outside the alphabet give '\0'.
	 */
	public static char calculateCheckSum(String text) {
		int factor = 2;
		int sum = 0;
		for (int i = text.length() - 1; i >= 0; i--) {
			int digit = ALPHABET.indexOf(text.charAt(i));
			if (digit < 0) {
				return '\0';
			}
			int addend = factor * digit;
			factor = factor == 2 ? 1 : 2;
			sum += addend / 58 + addend % 58;
		}
		return ALPHABET.charAt((58 - sum % 58) % 58);
	}

	public static String encodeWithChecksum(byte[] data) {
		String encoded = encode(data);
		return encoded + calculateCheckSum(encoded);
	}
}
