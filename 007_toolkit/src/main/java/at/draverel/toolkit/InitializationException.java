package at.draverel.toolkit;

/**
 * Thrown when a component cannot be set up. Messages are printf-style format strings.
 */
public class InitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	public InitializationException(String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}

	public InitializationException(Throwable cause) {
		super(cause);
	}

	public InitializationException(Throwable cause, String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args), cause);
	}
}
