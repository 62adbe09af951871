/*
 * A status message tied to one template field id, at a level the caller chooses rather than a
 * fixed one.
 */
package at.draverel.toolkit;

/**
 * A rendering message about one template field.
 */
public class RenderingStringElement extends ExecutionStatusElement<String> {

	private final int fieldId;

	public RenderingStringElement(String message, ErrorLevel errorLevel, int fieldId) {
		super(message, errorLevel);
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}
}
