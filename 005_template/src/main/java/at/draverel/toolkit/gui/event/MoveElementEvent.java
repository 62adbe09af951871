/*
 * Immutable event pairing a field id with a MoveDirection; MoveDirection.getTransformation turns
 * such a direction into a translation for a given distance.
 */
package at.draverel.toolkit.gui.event;

public class MoveElementEvent implements Event {

	private final int fieldId;
	private final MoveDirection direction;

	public MoveElementEvent(int fieldId, MoveDirection direction) {
		this.fieldId = fieldId;
		this.direction = direction;
	}

	public int getFieldId() {
		return fieldId;
	}

	public MoveDirection getDirection() {
		return direction;
	}
}
