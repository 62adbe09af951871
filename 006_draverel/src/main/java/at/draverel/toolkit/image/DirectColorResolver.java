package at.draverel.toolkit.image;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * For colour models whose raster samples are the colour components themselves.
 */
public class DirectColorResolver implements ColorResolver {

    public int[] getColor(ColorModel colorModel, WritableRaster raster, int x, int y) {
        return raster.getPixel(x, y, (int[]) null);
    }
}
