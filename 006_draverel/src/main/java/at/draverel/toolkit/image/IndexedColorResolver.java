package at.draverel.toolkit.image;

import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;

/**
 * For colour models whose raster holds indices or packed values: the colour model turns them into
 * the colour.
 */
public class IndexedColorResolver implements ColorResolver {

    public int[] getColor(ColorModel colorModel, WritableRaster raster, int x, int y) {
        int argb = colorModel.getRGB(raster.getDataElements(x, y, null));
        return new int[] { (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24 };
    }
}
