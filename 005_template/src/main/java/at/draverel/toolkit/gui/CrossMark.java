/*
 * Paints an X as two antialiased, round-capped lines across a 16x16 box at x,y, in the colour and
 * stroke width given at construction. It draws on a copy of the Graphics, leaving the caller's
 * settings untouched.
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
 * A 16x16 cross drawn in the given colour and line width.
 */
public class CrossMark implements Icon {

	private static final int SIZE = 16;
	private final Color color;
	private final int strokeWidth;

	public CrossMark(Color color, int strokeWidth) {
		this.color = color;
		this.strokeWidth = strokeWidth;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		g2.setStroke(new BasicStroke(strokeWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		// The lines span offsets 4 to 11, which leaves a margin of 4 on the left and top and 5 on
		// the right and bottom.
		g2.drawLine(x + 4, y + 4, x + 11, y + 11);
		g2.drawLine(x + 11, y + 4, x + 4, y + 11);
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
