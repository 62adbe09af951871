/*
 * Draws and hit-tests two round handles for an element: at the endpoints when the shape is a
 * Line2D, otherwise at the top-left and bottom-right corners of its bounds. paintBorder fills the
 * handles only for focused styles. getCursor reports a crosshair over either handle and records
 * which one was hit, and callers read that through isP1 after calling getCursor.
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
import java.awt.geom.Line2D;

public class TwoPointBorder extends CanvasBorder {

	/**
	 * Handle radius in pixels; each handle is a 2*4 = 8 pixel box centred on its point.
	 */
	private static final int DEFAULT_RADIUS = 4;
	/**
	 * Set by getCursor: true when the last handle hit was the first point, and left unchanged when
	 * the pointer misses both handles.
	 */
	private boolean isP1;

	@Override
	public void paintBorder(Graphics g, Shape elementShape, int x, int y, int w, int h, BorderStyle style, int mouseX,
			int mouseY, int oldX, int oldY) {
		if(style == BorderStyle.FULL_FOCUS) {
			g.setColor(Color.BLACK);
		} else if (style == BorderStyle.SLIGHT_FOCUS) {
			g.setColor(Color.LIGHT_GRAY);
		} else {
			// Unfocused styles paint nothing at all.
			return;
		}
		
		if(style == BorderStyle.FULL_FOCUS) {
			g.setColor(Color.BLACK);
		} else if (style == BorderStyle.SLIGHT_FOCUS) {
			g.setColor(Color.LIGHT_GRAY);
		}
		if(g instanceof Graphics2D) {
			BasicStroke bs = new BasicStroke( 1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1, new float[]{10,5}, 0);
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(bs);
		}
		if(elementShape instanceof Line2D) {
			Line2D line = (Line2D) elementShape;
			// Example: an endpoint at (10,20) gives an oval in the box from (6,16) to (14,24).
			g.fillOval((int)line.getX1()-DEFAULT_RADIUS, (int)line.getY1()-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
			g.fillOval((int)line.getX2()-DEFAULT_RADIUS, (int)line.getY2()-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
		} else {
			
			g.fillOval(x-DEFAULT_RADIUS, y-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
			g.fillOval(x+w-1-DEFAULT_RADIUS, y+h-1-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
		}
	}
	
	@Override
	public int getCursor(Point p, Shape elementShape) {
		Rectangle r1 = null;
		Rectangle r2 = null;
		if(elementShape instanceof Line2D) {
			Line2D line = (Line2D)elementShape;
			r1 = new Rectangle((int)line.getX1()-DEFAULT_RADIUS, (int)line.getY1()-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
			r2 = new Rectangle((int)line.getX2()-DEFAULT_RADIUS, (int)line.getY2()-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
		} else {
			r1 = new Rectangle(elementShape.getBounds().x-DEFAULT_RADIUS, elementShape.getBounds().y-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
			r2 = new Rectangle(elementShape.getBounds().x+elementShape.getBounds().width-DEFAULT_RADIUS, elementShape.getBounds().y+elementShape.getBounds().height-DEFAULT_RADIUS, 2*DEFAULT_RADIUS, 2*DEFAULT_RADIUS);
		}

		// The first handle is tested first, so where both boxes overlap, as on a very short line,
		// the first point wins.
		if(r1.contains(p)) {
			isP1 = true;
			return Cursor.CROSSHAIR_CURSOR;
		} else if (r2.contains(p)) {
			isP1 = false;
			return Cursor.CROSSHAIR_CURSOR;
		}	
		
		// Any point outside both handle boxes reports the move cursor.
		return Cursor.MOVE_CURSOR;
	}

	public boolean isP1() {
		return isP1;
	}

	

}
