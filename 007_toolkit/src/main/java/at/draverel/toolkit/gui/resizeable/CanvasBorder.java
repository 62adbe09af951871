package at.draverel.toolkit.gui.resizeable;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;

/**
 * The border drawn around an element on a canvas, with the handles the user drags.
 */
public abstract class CanvasBorder {

	/**
	 * Paints the border of the element at (x, y, w, h) in the given style; the mouse position and
	 * the position where a drag started are given for borders that show a drag.
	 */
	public abstract void paintBorder(Graphics g, Shape elementShape, int x, int y, int w, int h, BorderStyle style,
			int mouseX, int mouseY, int oldX, int oldY);

	/**
	 * The java.awt.Cursor type to show with the mouse at the given point.
	 */
	public abstract int getCursor(Point p, Shape elementShape);
}
