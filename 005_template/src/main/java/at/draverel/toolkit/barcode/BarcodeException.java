package at.draverel.toolkit.barcode;

/**
 * Thrown for an unknown barcode type or a text or size a barcode cannot be drawn with.
 */
public class BarcodeException extends Exception {

	private static final long serialVersionUID = 1L;

	public BarcodeException(String message) {
		super(message);
	}

	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
