/*
 * Run length codec: encode writes count/value byte pairs and decode expands them back, so an empty
 * input gives an empty output in both directions.
 */
package at.draverel.toolkit.encoding;

import java.io.ByteArrayOutputStream;

/**
 * Byte run length encoding: each run of equal bytes becomes a count byte (1..255) followed by the
 * byte value.
 */
public class SimpleByteRunLengthEncoding implements DataEncoding {

	private static final int MAX_RUN = 255;

	@Override
	public byte[] encode(byte[] data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 2);
		int index = 0;
		while (index < data.length) {
			byte value = data[index];
			int run = 1;
			// A run stops at the end of the data, a different byte, or 255 bytes, so 300 equal
			// bytes v encode as {255, v, 45, v}.
			while (index + run < data.length && run < MAX_RUN && data[index + run] == value) {
				run++;
			}
			out.write(run);
			out.write(value);
			index += run;
		}
		return out.toByteArray();
	}

	@Override
	public byte[] decode(byte[] data) {
		if (data.length % 2 != 0) {
			throw new IllegalArgumentException("Run length data must consist of count/value pairs");
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		for (int index = 0; index < data.length; index += 2) {
			// The mask reads the count byte as 0..255; without it a count of 255 would read as -1.
			int run = data[index] & 0xFF;
			for (int count = 0; count < run; count++) {
				out.write(data[index + 1]);
			}
		}
		return out.toByteArray();
	}

	@Override
	public boolean isCompressing() {
		return true;
	}
}
