/*
 * Paints a dashed line between the old and current mouse positions for focused styles, and always
 * reports the move cursor.
 */
package at.draverel.toolkit.gui.resizeable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;

public class TwoPointInsertBorder extends CanvasBorder {

	@Override
	public void paintBorder(Graphics g, Shape elementShape, int x, int y, int w, int h, BorderStyle style, int mouseX,
			int mouseY, int oldX, int oldY) {
		if(style == BorderStyle.FULL_FOCUS) {
			g.setColor(Color.BLACK);
		} else if (style == BorderStyle.SLIGHT_FOCUS) {
			g.setColor(Color.LIGHT_GRAY);
		} else {
			return;
		}
		
		
		// This colour replaces the one chosen above, so the line is black at either focus level;
		// the style check above only decides whether anything is drawn.
		g.setColor(Color.BLACK);
			
		// The dashed line is drawn only on a Graphics2D; on a plain Graphics nothing is drawn.
		if(g instanceof Graphics2D) {
			BasicStroke bs = new BasicStroke( 1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND, 1, new float[]{10,5}, 0);
			Graphics2D g2 = (Graphics2D)g;
			g2.setStroke(bs);
			g2.drawLine(mouseX, mouseY, oldX, oldY);
		}
	}

	@Override
	public int getCursor(Point p, Shape elementShape) {
		return Cursor.MOVE_CURSOR;
	}


}
