package at.draverel.toolkit.gui.event;

import java.awt.geom.AffineTransform;

/**
 * A keyboard step of an element, in template coordinates (y grows downwards).
 */
public enum MoveDirection {
	UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

	private final int dx;
	private final int dy;

	MoveDirection(int dx, int dy) {
		this.dx = dx;
		this.dy = dy;
	}

	public static AffineTransform getTransformation(MoveDirection direction, double distance) {
		return AffineTransform.getTranslateInstance(direction.dx * distance, direction.dy * distance);
	}
}
