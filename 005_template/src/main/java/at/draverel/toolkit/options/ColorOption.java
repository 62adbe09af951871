/*
 * Colour option stored as a java.awt.Color and written as text by ColorStringConverter.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.ColorStringConverter;

import java.awt.Color;

public class ColorOption extends Option<Color> {

	public ColorOption(String key, Color defaultValue) {
		super(key, defaultValue, new ColorStringConverter());
	}
}
