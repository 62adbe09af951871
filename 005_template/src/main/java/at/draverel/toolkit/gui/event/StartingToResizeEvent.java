/*
 * Immutable event that carries only the id of the field about to be resized.
 */
package at.draverel.toolkit.gui.event;

public class StartingToResizeEvent implements Event {

	private final int fieldId;

	public StartingToResizeEvent(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}
}
