package at.draverel.toolkit.image;

import java.awt.Color;

/**
 * Maps pixel colours to the values a display takes and back. A pixel takes the value of the colour
 * nearest to it (by red, green, blue); a value shows as the first colour that has it, alpha
 * included. A plane of LINED_UP_IMAGES, for instance, maps white (transparent) and red to 0 and
 * black to 1.
 */
public class ColorMapping {

    public static final ColorMapping BLACK_WHITE = new ColorMapping(new Color[] { Color.WHITE, Color.BLACK }, new int[] { 0, 1 });

    private final Color[] colors;
    private final int[] values;

    public ColorMapping(Color[] colors, int[] values) {
        this.colors = colors;
        this.values = values;
    }

    /**
     * The value for a pixel given as red, green, blue (further elements are ignored).
     */
    public int getValue(int[] rgb) {
        int value = 0;
        int nearest = Integer.MAX_VALUE;
        for (int index = 0; index < colors.length; index++) {
            int red = rgb[0] - colors[index].getRed();
            int green = rgb[1] - colors[index].getGreen();
            int blue = rgb[2] - colors[index].getBlue();
            int distance = red * red + green * green + blue * blue;
            if (distance < nearest) {
                nearest = distance;
                value = values[index];
            }
        }
        return value;
    }

    /**
     * The colour of a value as red, green, blue, alpha.
     */
    public int[] getColor(int value) {
        int index = 0;
        while (values[index] != value) {
            index++;
        }
        Color color = colors[index];
        return new int[] { color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha() };
    }
}
