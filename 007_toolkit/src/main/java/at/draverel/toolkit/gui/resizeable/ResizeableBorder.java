/*
 * Draws a dashed rectangle around an element: black with full focus, gray with slight focus, and
 * nothing otherwise. Only full focus adds eight square handles, at the corners and edge midpoints.
 * getCursor maps a point to the resize cursor of the handle under it, or to the move cursor
 * anywhere else. Painting and hit testing both place handles through handleAt, so the handles
 * drawn are the ones the mouse finds.
 */
package at.draverel.toolkit.gui.resizeable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

/**
 * Marks a rectangular element: a dashed box, and with full focus eight handles to resize it by.
 */
public class ResizeableBorder extends CanvasBorder {

	/**
	 * Side length in pixels of each handle square.
	 */
	private static final int HANDLE = 6;
	/** Handle positions as fractions of width and height, and the cursor each one shows. */
	private static final int[][] HANDLES = {
			{ 0, 0, Cursor.NW_RESIZE_CURSOR }, { 1, 0, Cursor.N_RESIZE_CURSOR }, { 2, 0, Cursor.NE_RESIZE_CURSOR },
			{ 2, 1, Cursor.E_RESIZE_CURSOR }, { 2, 2, Cursor.SE_RESIZE_CURSOR }, { 1, 2, Cursor.S_RESIZE_CURSOR },
			{ 0, 2, Cursor.SW_RESIZE_CURSOR }, { 0, 1, Cursor.W_RESIZE_CURSOR } };

	@Override
	public void paintBorder(Graphics g, Shape elementShape, int x, int y, int w, int h, BorderStyle style, int mouseX,
			int mouseY, int oldX, int oldY) {
		if (style == BorderStyle.FULL_FOCUS) {
			g.setColor(Color.BLACK);
		} else if (style == BorderStyle.SLIGHT_FOCUS) {
			g.setColor(Color.GRAY);
		} else {
			return;
		}
		// The dashed stroke goes on a copy of the Graphics, so the handles below are drawn with
		// the caller's solid stroke; the copy inherits the colour just set.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1, new float[] { 4, 3 }, 0));
		g2.drawRect(x, y, w - 1, h - 1);
		g2.dispose();
		if (style == BorderStyle.FULL_FOCUS) {
			for (int[] handle : HANDLES) {
				Rectangle r = handleAt(handle, new Rectangle(x, y, w, h));
				g.setColor(Color.WHITE);
				g.fillRect(r.x, r.y, r.width, r.height);
				g.setColor(Color.BLACK);
				g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
			}
		}
	}

	@Override
	public int getCursor(Point p, Shape elementShape) {
		Rectangle bounds = elementShape.getBounds();
		for (int[] handle : HANDLES) {
			Rectangle r = handleAt(handle, bounds);
			// One pixel of slack on every side makes each handle an 8 by 8 target for the mouse.
			r.grow(1, 1);
			if (r.contains(p)) {
				return handle[2];
			}
		}
		return Cursor.MOVE_CURSOR;
	}

	private static Rectangle handleAt(int[] handle, Rectangle bounds) {
		// The centre sits at 0, half or all of width-1 from the left. For example, x=10 and w=21
		// give centres 10, 20 and 30, and 30 is the last column drawn by drawRect(x, y, w-1, h-1).
		int cx = bounds.x + handle[0] * (bounds.width - 1) / 2;
		int cy = bounds.y + handle[1] * (bounds.height - 1) / 2;
		return new Rectangle(cx - HANDLE / 2, cy - HANDLE / 2, HANDLE, HANDLE);
	}
}
