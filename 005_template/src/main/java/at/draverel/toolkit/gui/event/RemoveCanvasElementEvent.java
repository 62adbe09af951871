/*
 * Immutable event that carries only the id of a field to remove.
 */
package at.draverel.toolkit.gui.event;

public class RemoveCanvasElementEvent implements Event {

	private final int fieldId;

	public RemoveCanvasElementEvent(int fieldId) {
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}
}
