package at.draverel.toolkit.options.converter;

/**
 * Thrown when a string cannot be turned into a value of the wanted type.
 */
public class ConversionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConversionException(String message) {
		super(message);
	}

	public ConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
