/*
 * Carries the inserted shape in template coordinates: a Rectangle, or a Line2D for two-point
 * inserts.
 */
package at.draverel.toolkit.gui.event;

import java.awt.Shape;

public class FinishedInsertingElementEvent implements Event {

	private final Shape shape;

	public FinishedInsertingElementEvent(Shape shape) {
		this.shape = shape;
	}

	public Shape getShape() {
		return shape;
	}
}
