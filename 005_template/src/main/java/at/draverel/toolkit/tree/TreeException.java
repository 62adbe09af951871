package at.draverel.toolkit.tree;

/**
 * Thrown when a tree node or path cannot be found or built.
 */
public class TreeException extends Exception {

	private static final long serialVersionUID = 1L;

	public TreeException(String message) {
		super(message);
	}
}
