/*
 * Defines each attribute an image document element may carry: its name in the document, its value
 * type, its default as text, whether it is inherited, and its help text and examples. createOption
 * turns an attribute into a typed option that holds the parsed default, and Barcode builds its
 * options this way from the attributes of its type node. The value type chooses the option class
 * and the string converter. The nested enums give the allowed words for the enum-valued
 * attributes.
 */
package at.draverel.toolkit.definition;

import at.draverel.toolkit.barcode.BarcodeFactory;
import at.draverel.toolkit.options.BooleanOption;
import at.draverel.toolkit.options.ColorOption;
import at.draverel.toolkit.options.EnumOption;
import at.draverel.toolkit.options.FloatOption;
import at.draverel.toolkit.options.IntegerOption;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.StringChoiceOption;
import at.draverel.toolkit.options.StringOption;
import at.draverel.toolkit.options.converter.BooleanStringConverter;
import at.draverel.toolkit.options.converter.ColorStringConverter;
import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.options.converter.EnumStringConverter;
import at.draverel.toolkit.options.converter.FloatStringConverter;
import at.draverel.toolkit.options.converter.IntegerStringConverter;

import java.awt.Color;

/**
 * The attributes of the elements of an image document. Coordinates and sizes are pixels of the
 * label image. An inherited attribute that an element does not give is taken from the nearest
 * enclosing element that gives it, else from its default.
 */
public enum Attribute {

	/**
	 * The fourth argument marks inherited attributes. Only colour and the text attributes (font
	 * family, size, weight and style, both alignments, wrap and condense) set it.
	 */
	X("x", Integer.class, "0", false, "Left edge, from the left edge of the image.", "An integer"),
	/**
	 * Unlike X with its default 0, Y has a null default, which matches the described rule that a
	 * field without y goes below the one before it.
	 */
	Y("y", Integer.class, null, false, "Top edge, from the top of the image. A field without y is placed right below the field before it.",
			"An integer", Example.STACKED_FIELDS),
	WIDTH("width", Integer.class, null, false, "Width.", "A positive integer"),
	HEIGHT("height", Integer.class, null, false, "Height.", "A positive integer"),
	ROTATION("rotation", Integer.class, "0", false,
			"Clockwise rotation in degrees. A rotated field keeps its x and y as the top left corner of its rotated bounds; "
					+ "the image is rotated as a whole after drawing.", "An integer; on the image 0, 90, 180 or 270", Example.ROTATION),
	X_FROM("x-from", Integer.class, null, false, "x of the start point.", "An integer"),
	Y_FROM("y-from", Integer.class, null, false, "y of the start point.", "An integer"),
	X_TO("x-to", Integer.class, null, false, "x of the end point.", "An integer"),
	Y_TO("y-to", Integer.class, null, false, "y of the end point.", "An integer"),
	THICKNESS("thickness", Integer.class, "1", false, "Line width; 0 draws no outline.", "A non-negative integer"),
	COLOR("color", Color.class, "black", true, "Colour of text, barcodes, lines and outlines.", "black, white, red, yellow, transparent or #rrggbb"),
	BACKGROUND_COLOR("background-color", Color.class, "transparent", false,
			"Fill colour of the element. Where the image gives none it is white.", "black, white, red, yellow, transparent or #rrggbb"),
	BACKGROUND_IMAGE("background-image", String.class, null, false, "Image file drawn over the whole image before the fields, relative to the template folder.",
			"A file path"),
	FONT_FAMILY("font-family", String.class, "SansSerif", true, "Font family of the text.", "The name of an installed font family"),
	FONT_SIZE("font-size", Integer.class, "12", true, "Font size in pixels.", "A positive integer"),
	FONT_WEIGHT("font-weight", FontWeight.class, "normal", true, "Weight of the text.", "normal or bold"),
	FONT_STYLE("font-style", FontStyle.class, "normal", true, "Style of the text.", "normal or italic"),
	ALIGN("align", Align.class, "left", true, "Horizontal alignment of text and images in their field.", "left, center or right",
			Example.TEXT_ALIGN),
	VERTICAL_ALIGN("vertical-align", VerticalAlign.class, "top", true, "Vertical alignment of text and images in their field.",
			"top, middle or bottom", Example.TEXT_ALIGN),
	WRAP("wrap", Boolean.class, "true", true, "Whether text lines longer than the field are wrapped at word ends.", "true or false",
			Example.TEXT_ALIGN),
	CONDENSE("condense", Float.class, "1.0", true, "Horizontal scale of the text, 0.8 draws it 20% narrower.", "A positive number",
			Example.TEXT_ALIGN),
	SRC("src", String.class, null, false, "Image file, relative to the template folder.", "A file path (png, gif, jpg, bmp)"),
	DATA("data", String.class, null, false, "Image as base64 encoded file content; used when src is not given.", "Base64 text"),
	/**
	 * BARCODE_TYPE is a String attribute with a fixed set of values, so createOption handles it
	 * apart from its value class.
	 */
	BARCODE_TYPE("type", String.class, "ean13", false, "Barcode symbology.", "One of the barcode types listed on this page",
			Example.BARCODES),
	SHOW_TEXT("show-text", Boolean.class, "true", false, "Whether the code is written in plain text below the bars.", "true or false",
			Example.BARCODES),
	/**
	 * Barcode.draw upper-cases these level words into zxing's error correction levels.
	 */
	ERROR_CORRECTION("error-correction", ErrorCorrection.class, "m", false, "Error correction level, from low (7%) to high (30%).", "l, m, q or h");

	/**
	 * The constants of these enums are spelled exactly like the attribute values listed in the
	 * help, such as bold or italic.
	 */
	public enum FontWeight {
		normal, bold
	}

	public enum FontStyle {
		normal, italic
	}

	public enum Align {
		left, center, right
	}

	public enum VerticalAlign {
		top, middle, bottom
	}

	public enum ErrorCorrection {
		l, m, q, h
	}

	private final String key;
	private final Class<?> valueClass;
	private final String defaultValue;
	private final boolean inheritate;
	private final AttributeDescription description;
	private final Example[] examples;

	Attribute(String key, Class<?> valueClass, String defaultValue, boolean inheritate, String description, String possibleValues,
			Example... examples) {
		this.key = key;
		this.valueClass = valueClass;
		this.defaultValue = defaultValue;
		this.inheritate = inheritate;
		this.description = new AttributeDescription(description, possibleValues);
		// The varargs array is stored as given, and getExamples returns that same array.
		this.examples = examples;
	}

	public String getKey() {
		return key;
	}

	public Class<?> getValueClass() {
		return valueClass;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isInheritate() {
		return inheritate;
	}

	public AttributeDescription getDescription() {
		return description;
	}

	public Example[] getExamples() {
		return examples;
	}

	/**
	 * A new option of the attribute's type, holding its default.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Option<?> createOption() throws OptionException {
		// The checks run in order: the barcode type first, then the fixed value classes, then any
		// enum class. Everything else, such as the String attributes src or font-family, becomes a
		// StringOption.
		try {
			if (this == BARCODE_TYPE) {
				// The choices come from a new BarcodeFactory on each call, so they follow its map
				// order.
				return new StringChoiceOption(key, defaultValue, new BarcodeFactory().getBarcodeIdentifiers());
			} else if (valueClass == Integer.class) {
				return new IntegerOption(key, new IntegerStringConverter().reconvert(defaultValue));
			} else if (valueClass == Float.class) {
				return new FloatOption(key, new FloatStringConverter().reconvert(defaultValue));
			} else if (valueClass == Boolean.class) {
				return new BooleanOption(key, new BooleanStringConverter().reconvert(defaultValue));
			} else if (valueClass == Color.class) {
				return new ColorOption(key, new ColorStringConverter().reconvert(defaultValue));
			} else if (valueClass.isEnum()) {
				// The raw Class lets the value class stand in where the option and the converter
				// expect a specific enum type. The warnings suppression covers this.
				Class enumClass = valueClass;
				return new EnumOption(key, enumClass, new EnumStringConverter(enumClass).reconvert(defaultValue));
			}
			return new StringOption(key, defaultValue);
		} catch (ConversionException exc) {
			// A default that its converter rejects surfaces as an OptionException, which the
			// Barcode constructor wraps again.
			throw new OptionException(exc);
		}
	}
}
