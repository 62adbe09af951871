package at.draverel.toolkit.encoding;

/**
 * Encoding of the data bytes a data command carries to a label.
 */
public interface DataEncoding {

	byte[] encode(byte[] data);

	byte[] decode(byte[] data);

	/**
	 * True when encoded data must be flagged as compressed on the air.
	 */
	boolean isCompressing();
}
