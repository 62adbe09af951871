package at.draverel.toolkit.http;

/**
 * Thrown when a web service call fails or a web service request cannot be served. Messages are
 * printf-style format strings.
 */
public class WebserviceException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebserviceException(String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args));
	}

	public WebserviceException(Throwable cause) {
		super(cause);
	}

	public WebserviceException(Throwable cause, String format, Object... args) {
		super(args.length == 0 ? format : String.format(format, args), cause);
	}
}
