package at.draverel.toolkit;

/**
 * A rendering error of one template field; the field id is -1 when no field is known.
 */
public class RenderingExceptionElement extends ExecutionStatusElement<Exception> {

	private final int fieldId;

	public RenderingExceptionElement(Exception exception, int fieldId) {
		super(exception, ErrorLevel.ERROR);
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}
}
