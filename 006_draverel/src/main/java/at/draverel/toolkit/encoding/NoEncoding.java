/*
 * Identity encoding: both directions return the very array given, never flagged as compressed.
 */
package at.draverel.toolkit.encoding;

/**
 * Passes the data on unchanged.
 */
public class NoEncoding implements DataEncoding {

	@Override
	public byte[] encode(byte[] data) {
		return data;
	}

	@Override
	public byte[] decode(byte[] data) {
		return data;
	}

	@Override
	public boolean isCompressing() {
		return false;
	}
}
