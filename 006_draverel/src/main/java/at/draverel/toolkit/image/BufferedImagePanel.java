/*
 * Swing panel that paints an image scaled by a factor, with a fixed margin on every side. Each
 * change of image or scale goes through updateSize, which sets the preferred and minimum size from
 * the image size, scale and margin, then revalidates and repaints. paintComponent draws the image
 * at the margin offset without smoothing.
 */
package at.draverel.toolkit.image;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * Shows an image at a scale, with a margin of the background colour around it.
 */
public class BufferedImagePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private BufferedImage image;
    private double scale;
    private final int margin;

    public BufferedImagePanel(BufferedImage image, double scale) {
        this(image, scale, 0, null);
    }

    public BufferedImagePanel(BufferedImage image, double scale, int margin, Color background) {
        this.image = image;
        this.scale = scale;
        this.margin = margin;
        if (background != null) {
            setBackground(background);
        }
        updateSize();
    }

    /**
     * The float is widened into the double field, and the size is recomputed at once.
     */
    public void setScale(float scale) {
        this.scale = scale;
        updateSize();
    }

    public void changeImage(BufferedImage image) {
        this.image = image;
        updateSize();
    }

    /** 0 while the panel has no image. */
    public int getImageWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public int getImageHeight() {
        return image == null ? 0 : image.getHeight();
    }

    /**
     * Rounds up so the scaled image always fits, e.g. width 3 at scale 1.5 with margin 4 gives
     * ceil(4.5) + 8 = 13.
     */
    private void updateSize() {
        Dimension size = new Dimension((int) Math.ceil(getImageWidth() * scale) + 2 * margin,
                (int) Math.ceil(getImageHeight() * scale) + 2 * margin);
        setPreferredSize(size);
        setMinimumSize(size);
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Without an image only the background is painted.
        if (image == null) {
            return;
        }
        // Works on a copy of the graphics so the interpolation hint does not stay on the caller's
        // context; the copy is disposed after drawing.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        // Nearest neighbour keeps pixels sharp when enlarged; width 3 at scale 1.5 draws
        // round(4.5) = 5 pixels wide.
        g2.drawImage(image, margin, margin, (int) Math.round(image.getWidth() * scale),
                (int) Math.round(image.getHeight() * scale), null);
        g2.dispose();
    }
}
