package at.draverel.toolkit.options;

/**
 * Thrown when an option cannot be read or set. It may name the template field it belongs to.
 */
public class OptionException extends Exception {

	private static final long serialVersionUID = 1L;

	private int fieldId = -1;

	public OptionException(String message) {
		super(message);
	}

	public OptionException(Throwable cause) {
		super(cause);
	}

	public OptionException(String message, Throwable cause) {
		super(message, cause);
	}

	public OptionException(int fieldId, String message, Throwable cause) {
		super(message, cause);
		this.fieldId = fieldId;
	}

	public boolean isFieldIdSet() {
		return fieldId >= 0;
	}

	public int getFieldId() {
		return fieldId;
	}
}
