package at.draverel.toolkit.gui;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads icons by name from the PNG resources under /icons/, e.g. "down" is /icons/down.png. An icon
 * that is not there is replaced by a blank 16x16 image, so callers never get null.
 */
public class IconUtils {

    private static final String ICON_FOLDER = "/icons/";

    private static final int[] APPLICATION_ICON_SIZES = { 16, 32, 64, 128 };

    private IconUtils() {
    }

    public static boolean isIconAvailable(String name) {
        return getResource(name) != null;
    }

    public static Icon loadIcon(String name) {
        return loadImageIcon(name);
    }

    public static ImageIcon loadImageIcon(String name) {
        URL resource = getResource(name);
        if (resource == null) {
            return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), name);
        }
        return new ImageIcon(resource, name);
    }

    /**
     * The window icons of an application in the sizes 16, 32, 64 and 128, named "name_16" and so on.
     */
    public static List<Image> loadApplicationIcons(String name) {
        List<Image> images = new ArrayList<>();
        for (int size : APPLICATION_ICON_SIZES) {
            images.add(loadImageIcon(name + "_" + size).getImage());
        }
        return images;
    }

    private static URL getResource(String name) {
        return IconUtils.class.getResource(ICON_FOLDER + name + ".png");
    }
}
