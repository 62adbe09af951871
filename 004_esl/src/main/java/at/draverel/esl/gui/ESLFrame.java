/*
 * A JFrame that carries the application icon in several sizes and colour schemes. All thirteen
 * icons are loaded when the class is first used, and the three lists each hold the 16, 32, 64 and
 * 128 pixel images of one scheme. The default constructor uses the white-on-green set, and the
 * other constructor accepts any list, such as ESL_ICONS_BLACK.
 */
package at.draverel.esl.gui;

import at.draverel.toolkit.gui.IconUtils;

import com.google.common.collect.Lists;

import java.awt.Image;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

public class ESLFrame extends JFrame {
	
	public static final ImageIcon ESL_ICON = IconUtils.loadImageIcon("imagotag-small");
	public static final ImageIcon ESL_ICON_16 = IconUtils.loadImageIcon("white_on_green/imagotag_16");
	public static final ImageIcon ESL_ICON_32 = IconUtils.loadImageIcon("white_on_green/imagotag_32");
	public static final ImageIcon ESL_ICON_64 = IconUtils.loadImageIcon("white_on_green/imagotag_64");
	public static final ImageIcon ESL_ICON_128 = IconUtils.loadImageIcon("white_on_green/imagotag_128");
	
	public static final ImageIcon ESL_ICON_BLACK_16 = IconUtils.loadImageIcon("green_on_black/imagotag_16");
	public static final ImageIcon ESL_ICON_BLACK_32 = IconUtils.loadImageIcon("green_on_black/imagotag_32");
	public static final ImageIcon ESL_ICON_BLACK_64 = IconUtils.loadImageIcon("green_on_black/imagotag_64");
	public static final ImageIcon ESL_ICON_BLACK_128 = IconUtils.loadImageIcon("green_on_black/imagotag_128");
	
	public static final ImageIcon ESL_ICON_WHITE_16 = IconUtils.loadImageIcon("green_on_white/imagotag_16");
	public static final ImageIcon ESL_ICON_WHITE_32 = IconUtils.loadImageIcon("green_on_white/imagotag_32");
	public static final ImageIcon ESL_ICON_WHITE_64 = IconUtils.loadImageIcon("green_on_white/imagotag_64");
	public static final ImageIcon ESL_ICON_WHITE_128 = IconUtils.loadImageIcon("green_on_white/imagotag_128");
	
	/**
	 * Offering several sizes lets the platform pick the image that best fits the title bar or task
	 * switcher. These lists are mutable and shared, so changing one affects every frame created
	 * afterwards.
	 */
	public static final List<Image> ESL_ICONS = Lists.newArrayList(ESL_ICON_16.getImage(), ESL_ICON_32.getImage(), ESL_ICON_64.getImage(), ESL_ICON_128.getImage());
	public static final List<Image> ESL_ICONS_BLACK = Lists.newArrayList(ESL_ICON_BLACK_16.getImage(), ESL_ICON_BLACK_32.getImage(), ESL_ICON_BLACK_64.getImage(), ESL_ICON_BLACK_128.getImage());
	public static final List<Image> ESL_ICONS_WHITE = Lists.newArrayList(ESL_ICON_WHITE_16.getImage(), ESL_ICON_WHITE_32.getImage(), ESL_ICON_WHITE_64.getImage(), ESL_ICON_WHITE_128.getImage());

	public ESLFrame() {
		this(ESL_ICONS);
	}
	
	public ESLFrame(final List<? extends Image> icons) {
		setIconImages(icons);
	}
}
