/*
 * Paints a tick as a three-point polyline, 3 pixels wide with round ends and antialiasing, inside
 * a 16x16 box whose top-left is x,y. It draws on a copy of the Graphics, so the caller's colour
 * and stroke are unchanged.
 */
package at.draverel.toolkit.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * A 16x16 tick drawn in the given colour.
 */
public class CheckMark implements Icon {

	private static final int SIZE = 16;
	private final Color color;

	public CheckMark(Color color) {
		this.color = color;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The offsets (3,8), (6,12) and (13,3) go down to the bottom of the tick, then up to the
		// top right.
		g2.drawPolyline(new int[] { x + 3, x + 6, x + 13 }, new int[] { y + 8, y + 12, y + 3 }, 3);
		g2.dispose();
	}

	@Override
	public int getIconWidth() {
		return SIZE;
	}

	@Override
	public int getIconHeight() {
		return SIZE;
	}
}
