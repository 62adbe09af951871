package at.draverel.toolkit.image;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * Reads the colour of one pixel of a raster as red, green, blue (and alpha where there is one).
 */
public interface ColorResolver {

    int[] getColor(ColorModel colorModel, WritableRaster raster, int x, int y);
}
