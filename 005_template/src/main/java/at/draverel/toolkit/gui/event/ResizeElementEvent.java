/*
 * Immutable event pairing a field id with a Shape; the shape reference is stored as passed, not
 * copied.
 */
package at.draverel.toolkit.gui.event;

import java.awt.Shape;

public class ResizeElementEvent implements Event {

	private final int fieldId;
	private final Shape shape;

	public ResizeElementEvent(int fieldId, Shape shape) {
		this.fieldId = fieldId;
		this.shape = shape;
	}

	public int getFieldId() {
		return fieldId;
	}

	public Shape getShape() {
		return shape;
	}
}
