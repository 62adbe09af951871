package at.draverel.toolkit.text;

import at.draverel.toolkit.log.ESLLogger;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Makes the TrueType and OpenType fonts of the folder data/fonts (relative to the working
 * directory) available to templates by their family names, besides the fonts of the system.
 */
public class ESLFontLoader {

	static ESLLogger logger = ESLLogger.getLogger(ESLFontLoader.class);

	public ESLFontLoader() {
		File[] files = new File("data/fonts").listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(ttf|otf)"));
		if (files == null) {
			return;
		}
		for (File file : files) {
			try {
				Font font = Font.createFont(Font.TRUETYPE_FONT, file);
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(font);
				logger.info("Font %s loaded from %s", font.getFamily(), file.getName());
			} catch (Exception exc) {
				logger.warn("Font file %s could not be loaded: %s", file.getName(), exc.getMessage());
			}
		}
	}
}
