package at.draverel.esl.template.editor.model;

import java.awt.Dimension;
import java.util.List;

/**
 * The XSL texts of the starting templates. They use only the elements the design view accepts.
 * Records are read below /Record, e.g. /Record/Article/Name; /Record/Label holds the label's Id,
 * Type, Width and Height.
 */
public final class TemplateEditorTemplates {

	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "\t<xsl:template match=\"/\">\n";
	private static final String FOOTER = "\t</xsl:template>\n</xsl:stylesheet>\n";

	/** The size of the editor's default label (B3000000). */
	public static final String DEFAULT_EMPTY_TEMPLATE_STRING = HEADER + "\t\t<image width=\"400\" height=\"300\">\n\t\t</image>\n" + FOOTER;

	/** The format takes the image width and then its height. */
	public static final String DEFAULT_TEMPLATE_STRING = HEADER + "\t\t<image width=\"%1$d\" height=\"%2$d\">\n" + fields("%1$d") + "\t\t</image>\n" + FOOTER;

	private static final int SMALLEST_WIDTH = 200;

	private TemplateEditorTemplates() {
	}

	/**
	 * Name, a rule and the price across the full width, laid out to fit labels down to 96 pixels
	 * high.
	 */
	private static String fields(String width) {
		return "\t\t\t<field x=\"0\" y=\"4\" width=\"" + width + "\" height=\"28\">\n"
				+ "\t\t\t\t<text font-size=\"20\" align=\"center\"><xsl:value-of select=\"/Record/Article/Name\"/></text>\n"
				+ "\t\t\t</field>\n"
				+ "\t\t\t<line x-from=\"0\" y-from=\"36\" x-to=\"" + width + "\" y-to=\"36\" thickness=\"1\"/>\n"
				+ "\t\t\t<field x=\"0\" y=\"40\" width=\"" + width + "\" height=\"50\">\n"
				+ "\t\t\t\t<text font-size=\"36\" font-weight=\"bold\" align=\"center\"><xsl:value-of select=\"/Record/Article/Price\"/></text>\n"
				+ "\t\t\t</field>\n";
	}

	/**
	 * A template for labels of several display sizes: the image takes the size of the label
	 * rendered, and the fields are as wide as the narrowest of the given sizes.
	 */
	public static String getDynamicTemplate(List<Dimension> dimensions) {
		int width = SMALLEST_WIDTH;
		StringBuilder sizes = new StringBuilder();
		for (int i = 0; i < dimensions.size(); i++) {
			Dimension dimension = dimensions.get(i);
			width = i == 0 ? dimension.width : Math.min(width, dimension.width);
			sizes.append(i == 0 ? "" : ", ").append(dimension.width).append('x').append(dimension.height);
		}
		return HEADER + "\t\t<!-- Display sizes: " + sizes + " -->\n"
				+ "\t\t<image>\n"
				+ "\t\t\t<xsl:attribute name=\"width\"><xsl:value-of select=\"/Record/Label/Width\"/></xsl:attribute>\n"
				+ "\t\t\t<xsl:attribute name=\"height\"><xsl:value-of select=\"/Record/Label/Height\"/></xsl:attribute>\n"
				+ fields(String.valueOf(width)) + "\t\t</image>\n" + FOOTER;
	}
}
