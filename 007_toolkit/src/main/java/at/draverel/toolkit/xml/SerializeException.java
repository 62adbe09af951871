package at.draverel.toolkit.xml;

/**
 * Thrown when data cannot be read from or written to its serialized form.
 */
public class SerializeException extends Exception {

	private static final long serialVersionUID = 1L;

	public SerializeException(String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}

	public SerializeException(Throwable cause) {
		super(cause);
	}
}
