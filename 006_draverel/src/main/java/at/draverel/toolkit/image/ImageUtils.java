package at.draverel.toolkit.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Image helpers of the label rendering. Rotations are clockwise, in degrees.
 */
public class ImageUtils {

    private ImageUtils() {
    }

    /**
     * A new image; an image without alpha starts white, one with alpha starts transparent.
     */
    public static BufferedImage createImage(int width, int height, int type) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), type);
        if (!image.getColorModel().hasAlpha()) {
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.dispose();
        }
        return image;
    }

    /**
     * Draws a frame whose outer edge is the given rectangle.
     */
    public static void drawBorder(BufferedImage image, int x, int y, int width, int height, Color color, Stroke stroke) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.setStroke(stroke);
        float inset = stroke instanceof BasicStroke ? ((BasicStroke) stroke).getLineWidth() / 2 : 0;
        graphics.draw(new Rectangle2D.Float(x + inset, y + inset, width - 2 * inset, height - 2 * inset));
        graphics.dispose();
    }

    /**
     * Reads an image file; a relative path is taken from the working directory.
     */
    public static BufferedImage loadImageSource(File workingDirectory, String source) throws IOException {
        File file = new File(source);
        if (!file.isAbsolute() && workingDirectory != null) {
            file = new File(workingDirectory, source);
        }
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException(String.format("%s is no image of a known format", file.getPath()));
        }
        return image;
    }

    /**
     * The bounds of the rectangle rotated by the angle, at the rectangle's own x and y.
     */
    public static Rectangle rotateRectangle(Rectangle rectangle, int degrees) {
        double cos = Math.abs(Math.cos(Math.toRadians(degrees)));
        double sin = Math.abs(Math.sin(Math.toRadians(degrees)));
        return new Rectangle(rectangle.x, rectangle.y, (int) Math.round(rectangle.width * cos + rectangle.height * sin),
                (int) Math.round(rectangle.width * sin + rectangle.height * cos));
    }

    /**
     * The size of the rectangle which, rotated by the angle, has the given bounds: the inverse of
     * rotateRectangle. At 45 degrees (and odd multiples) a square is assumed.
     */
    public static Rectangle revertRotation(Rectangle bounds, int degrees) {
        double cos = Math.abs(Math.cos(Math.toRadians(degrees)));
        double sin = Math.abs(Math.sin(Math.toRadians(degrees)));
        double determinant = cos * cos - sin * sin;
        if (Math.abs(determinant) < 1e-6) {
            int side = (int) Math.round(Math.max(bounds.width, bounds.height) / (cos + sin));
            return new Rectangle(bounds.x, bounds.y, side, side);
        }
        return new Rectangle(bounds.x, bounds.y, (int) Math.round(Math.abs((bounds.width * cos - bounds.height * sin) / determinant)),
                (int) Math.round(Math.abs((bounds.height * cos - bounds.width * sin) / determinant)));
    }

    /**
     * Where a rectangle of an imageWidth x imageHeight image lies after the image is rotated by 90,
     * 180 or 270 degrees; other angles leave it as it is.
     */
    public static Shape rotate(int rotation, Rectangle bounds, int imageHeight, int imageWidth) {
        switch (((rotation % 360) + 360) % 360) {
            case 90:
                return new Rectangle(imageHeight - bounds.y - bounds.height, bounds.x, bounds.height, bounds.width);
            case 180:
                return new Rectangle(imageWidth - bounds.x - bounds.width, imageHeight - bounds.y - bounds.height, bounds.width, bounds.height);
            case 270:
                return new Rectangle(bounds.y, imageWidth - bounds.x - bounds.width, bounds.height, bounds.width);
            default:
                return new Rectangle(bounds);
        }
    }

    /**
     * The image turned clockwise by the angle, on a canvas just large enough for it.
     */
    public static BufferedImage rotate(BufferedImage image, int rotation) {
        if (rotation % 360 == 0) {
            return image;
        }
        Rectangle size = rotateRectangle(new Rectangle(image.getWidth(), image.getHeight()), rotation);
        BufferedImage rotated = new BufferedImage(size.width, size.height,
                image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = rotated.createGraphics();
        if (!image.getColorModel().hasAlpha()) {
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, size.width, size.height);
        }
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        graphics.drawImage(image, rotation(image.getWidth(), image.getHeight(), rotation), null);
        graphics.dispose();
        return rotated;
    }

    /**
     * The transform that turns a width x height area clockwise by the angle and moves the result so
     * that its bounds start at 0,0.
     */
    public static AffineTransform rotation(int width, int height, int rotation) {
        AffineTransform transform = rotation % 90 == 0 ? AffineTransform.getQuadrantRotateInstance(rotation / 90)
                : AffineTransform.getRotateInstance(Math.toRadians(rotation));
        Rectangle2D bounds = transform.createTransformedShape(new Rectangle(width, height)).getBounds2D();
        AffineTransform result = AffineTransform.getTranslateInstance(-Math.round(bounds.getX()), -Math.round(bounds.getY()));
        result.concatenate(transform);
        return result;
    }

    /**
     * The image in black and white on a white background: what is darker than middle grey turns black.
     */
    public static BufferedImage toBlackWhite(BufferedImage image) {
        BufferedImage result = createImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        overlay(result, image);
        for (int y = 0; y < result.getHeight(); y++) {
            for (int x = 0; x < result.getWidth(); x++) {
                int rgb = result.getRGB(x, y);
                int luminance = (299 * ((rgb >> 16) & 0xFF) + 587 * ((rgb >> 8) & 0xFF) + 114 * (rgb & 0xFF)) / 1000;
                result.setRGB(x, y, luminance < 128 ? 0x000000 : 0xFFFFFF);
            }
        }
        return result;
    }

    public static void fill(BufferedImage image, Color color) {
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.dispose();
    }

    /**
     * Draws the source over the target at 0,0, blending by the source's alpha.
     */
    public static void overlay(BufferedImage target, BufferedImage source) {
        Graphics2D graphics = target.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
    }
}
