/*
 * Defines every element of the image document: its name, its help text, whether it may occur more
 * than once, the attributes it accepts and its help examples. TemplateDefinitionTree uses these
 * constants to say which element may nest where. BarcodeFactory pairs each BARCODE_ constant with
 * a zxing format and builds that barcode's options from the constant's attribute list.
 */
package at.draverel.toolkit.definition;

import static at.draverel.toolkit.definition.Attribute.*;

import java.util.Arrays;
import java.util.List;

/**
 * The elements of the image document that a template produces, each with the attributes it takes.
 * The BARCODE_ constants are the barcode types: their key is the value of the barcode's type
 * attribute and their attributes are the ones of that type.
 */
public enum TemplateNode {

	/**
	 * ROOT_IMAGE is the only node with multiple occurrences false; it is the root of the
	 * definition tree.
	 */
	ROOT_IMAGE("image", "The label image. Its fields and shapes are drawn in document order.", false,
			new Attribute[] { WIDTH, HEIGHT, ROTATION, BACKGROUND_COLOR, BACKGROUND_IMAGE, COLOR, FONT_FAMILY, FONT_SIZE, FONT_WEIGHT,
					FONT_STYLE, ALIGN, VERTICAL_ALIGN, WRAP, CONDENSE }, Example.PRICE_LABEL, Example.ROTATION),
	FIELD("field", "A rectangle of the image that holds a text, a barcode or an image.", true,
			new Attribute[] { X, Y, WIDTH, HEIGHT, ROTATION, BACKGROUND_COLOR, COLOR, FONT_FAMILY, FONT_SIZE, FONT_WEIGHT, FONT_STYLE,
					ALIGN, VERTICAL_ALIGN, WRAP, CONDENSE }, Example.PRICE_LABEL, Example.STACKED_FIELDS),
	/**
	 * TEXT carries the same inherited text attributes as FIELD and ROOT_IMAGE, so each of these
	 * can set fonts and alignment for the texts inside it.
	 */
	TEXT("text", "Text of a field. Several texts in one field follow each other as paragraphs.", true,
			new Attribute[] { COLOR, FONT_FAMILY, FONT_SIZE, FONT_WEIGHT, FONT_STYLE, ALIGN, VERTICAL_ALIGN, WRAP, CONDENSE },
			Example.TEXT_ALIGN),
	/**
	 * #text is the DOM name of character data nodes, so plain text is found by the same key lookup
	 * as the elements.
	 */
	PLAIN_TEXT("#text", "Plain character data. Runs of white space are drawn as one space.", true, new Attribute[0]),
	BR("br", "A line break inside a text or list item.", true, new Attribute[0]),
	UL("ul", "An unordered list; each item starts with a bullet.", true, new Attribute[0], Example.LISTS),
	OL("ol", "An ordered list; each item starts with its number.", true, new Attribute[0], Example.LISTS),
	LI("li", "An item of a list.", true, new Attribute[0], Example.LISTS),
	/**
	 * BARCODE takes only the type and the colour. The options of a type come from the BARCODE_
	 * constant whose key equals the type value, such as show-text for ean13.
	 */
	BARCODE("barcode", "A barcode of the element's text, drawn as large as the field allows.", true, new Attribute[] { BARCODE_TYPE, COLOR },
			Example.BARCODES),
	BARCODE_EAN13("ean13", "EAN-13: 12 digits, or 13 with a valid check digit.", true, new Attribute[] { SHOW_TEXT }),
	BARCODE_EAN8("ean8", "EAN-8: 7 digits, or 8 with a valid check digit.", true, new Attribute[] { SHOW_TEXT }),
	BARCODE_UPCA("upca", "UPC-A: 11 digits, or 12 with a valid check digit.", true, new Attribute[] { SHOW_TEXT }),
	BARCODE_CODE128("code128", "Code 128: any ASCII text.", true, new Attribute[] { SHOW_TEXT }),
	BARCODE_CODE39("code39", "Code 39: digits, upper case letters and - . $ / + % space.", true, new Attribute[] { SHOW_TEXT }),
	BARCODE_ITF("itf", "Interleaved 2 of 5: an even number of digits.", true, new Attribute[] { SHOW_TEXT }),
	/**
	 * Only the QR code takes error-correction, and none of the three two-dimensional codes takes
	 * show-text; Barcode never draws text under them anyway.
	 */
	BARCODE_QRCODE("qrcode", "QR code: any text.", true, new Attribute[] { ERROR_CORRECTION }),
	BARCODE_DATAMATRIX("datamatrix", "Data Matrix: any text.", true, new Attribute[0]),
	BARCODE_PDF417("pdf417", "PDF417: any text.", true, new Attribute[0]),
	IMAGE("img", "An image file (src) or embedded image data (data), scaled to fit the field and aligned in it.", true,
			new Attribute[] { SRC, DATA }, Example.PRICE_LABEL),
	LINE("line", "A straight line.", true, new Attribute[] { X_FROM, Y_FROM, X_TO, Y_TO, THICKNESS, COLOR }, Example.PRICE_LABEL),
	RECT("rect", "A rectangle; its outline lies inside its bounds.", true,
			new Attribute[] { X, Y, WIDTH, HEIGHT, THICKNESS, COLOR, BACKGROUND_COLOR }, Example.PRICE_LABEL),
	ELLIPSE("ellipse", "An ellipse inside the given bounds.", true, new Attribute[] { X, Y, WIDTH, HEIGHT, THICKNESS, COLOR, BACKGROUND_COLOR },
			Example.PRICE_LABEL);

	private final String key;
	private final String description;
	private final boolean multipleOccurrences;
	private final List<Attribute> attributeList;
	private final Example[] examples;

	TemplateNode(String key, String description, boolean multipleOccurrences, Attribute[] attributes, Example... examples) {
		this.key = key;
		this.description = description;
		this.multipleOccurrences = multipleOccurrences;
		// Arrays.asList gives a fixed-size list, so the attribute list cannot grow or shrink.
		this.attributeList = Arrays.asList(attributes);
		this.examples = examples;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public boolean isMultipleOccurrences() {
		return multipleOccurrences;
	}

	public List<Attribute> getAttributeList() {
		return attributeList;
	}

	/**
	 * Returns the stored varargs array itself.
	 */
	public Example[] getExamples() {
		return examples;
	}
}
