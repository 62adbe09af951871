/*
 * Fixed settings for a font preview (size, condense factor, bold, italic, sample text) that are
 * turned into an XML document. toXML takes the font name and pixel size on each call, so one
 * configuration serves every font. Each call builds a new document.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLToolkit;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FontPreviewConfiguration {

	private final int fontSize;
	private final boolean italic;
	private final boolean bold;
	private final String text;
	private final XMLToolkit xmlToolkit;
	private final float condenseFactor;

	public FontPreviewConfiguration(final int fontSize, final float condenseFactor, final boolean italic, final boolean bold, final String text) throws InitializationException {
		this.fontSize = fontSize;
		this.condenseFactor = condenseFactor;
		this.italic = italic;
		this.bold = bold;
		this.text = text;
		// Creating the toolkit can throw InitializationException, which the constructor passes on.
		this.xmlToolkit = new XMLToolkit();
	}

	public boolean isBold() {
		return bold;
	}

	public boolean isItalic() {
		return italic;
	}

	public int getFontSize() {
		return fontSize;
	}

	public String getText() {
		return text;
	}

	public float getCondenseFactor() {
		return condenseFactor;
	}

	/**
	 * Children of FontPreview come in this order: Width, Height, FontSize, CondenseFactor, Bold,
	 * Italic, Text, FontName. For size 12, bold and not italic, this gives FontSize 12, Bold
	 * "bold" and Italic "normal".
	 */
	public Document toXML(String fontName, int width, int height) {
		Document document = xmlToolkit.newDocument();
		Element root = document.createElement("FontPreview");
		Element width_element = document.createElement("Width");
		width_element.setTextContent(String.valueOf(width));
		root.appendChild(width_element);
		Element height_element = document.createElement("Height");
		height_element.setTextContent(String.valueOf(height));
		root.appendChild(height_element);
		Element fontSize_element = document.createElement("FontSize");
		fontSize_element.setTextContent(String.valueOf(fontSize));
		root.appendChild(fontSize_element);
		Element condenseFactor_element = document.createElement("CondenseFactor");
		// The float is written in Java's decimal form, so 0.8f becomes "0.8".
		condenseFactor_element.setTextContent(String.valueOf(condenseFactor));
		root.appendChild(condenseFactor_element);
		Element bold_element = document.createElement("Bold");
		// Style is written as words, not as true/false.
		bold_element.setTextContent(bold ? "bold" : "normal");
		root.appendChild(bold_element);
		Element italic_element = document.createElement("Italic");
		italic_element.setTextContent(italic ? "italic" : "normal");
		root.appendChild(italic_element);
		Element text_element = document.createElement("Text");
		text_element.setTextContent(text);
		root.appendChild(text_element);
		Element fontname_element = document.createElement("FontName");
		fontname_element.setTextContent(fontName);
		root.appendChild(fontname_element);
		
		// The root is attached last, after all its children are filled in.
		document.appendChild(root);
		return document;
	}

}
