package at.draverel.esl.template;

/**
 * Thrown when a template cannot be turned into a label image.
 */
public class ImageRenderingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImageRenderingException(String message) {
		super(message);
	}

	public ImageRenderingException(String message, Throwable cause) {
		super(message, cause);
	}
}
