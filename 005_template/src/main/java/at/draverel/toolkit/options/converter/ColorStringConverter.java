/*
 * Converts colours to text by trying the named colours in insertion order, then falling back to a
 * six-digit hex form. Reading accepts the same names or hex, ignoring case and surrounding spaces.
 */
package at.draverel.toolkit.options.converter;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Colours are written as one of the names below or as #rrggbb. "transparent" is a colour with
 * alpha 0.
 */
public class ColorStringConverter implements Converter<Color> {

	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private static final Map<String, Color> NAMES = new LinkedHashMap<String, Color>();

	static {
		NAMES.put("black", Color.BLACK);
		NAMES.put("white", Color.WHITE);
		NAMES.put("red", Color.RED);
		NAMES.put("yellow", Color.YELLOW);
		NAMES.put("transparent", TRANSPARENT);
	}

	@Override
	public String convert(Color value) {
		if (value == null) {
			return null;
		}
		for (Map.Entry<String, Color> entry : NAMES.entrySet()) {
			// Color.equals compares the packed ARGB value, so alpha counts: TRANSPARENT matches
			// only fully transparent black.
			if (entry.getValue().equals(value)) {
				return entry.getKey();
			}
		}
		// The mask drops alpha, so Color(16, 32, 48) becomes #102030, and a half-transparent
		// colour loses its transparency.
		return String.format("#%06x", value.getRGB() & 0xffffff);
	}

	@Override
	public Color reconvert(String value) throws ConversionException {
		if (value == null) {
			return null;
		}
		String text = value.trim().toLowerCase();
		if (NAMES.containsKey(text)) {
			return NAMES.get(text);
		}
		if (text.matches("#[0-9a-f]{6}")) {
			return new Color(Integer.parseInt(text.substring(1), 16));
		}
		throw new ConversionException(String.format("'%s' is not a colour (%s or #rrggbb)", value, String.join(", ", NAMES.keySet())));
	}
}
