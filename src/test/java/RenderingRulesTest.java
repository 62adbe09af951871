/*
 * Checks how image templates are parsed and drawn: where fields without a y are placed, which
 * attributes children inherit, which element number an error names, the clockwise rotation
 * helpers, how option values keep XSL instructions, and the XSL utility functions. Each test
 * starts from markup. parse turns it into a namespace-aware DOM, and image hands that DOM to
 * ImageXMLSerializer. ESLImage then renders a parsed template and records a failing field in its
 * status instead of throwing.
 */
import static org.junit.jupiter.api.Assertions.*;

import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.Field;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.ImageTemplate;
import at.draverel.esl.template.ImageXMLSerializer;
import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.toolkit.RenderingExceptionElement;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.converter.StringStringConverter;
import at.draverel.toolkit.options.optionvalue.ElementAttributeOptionValue;
import at.draverel.toolkit.options.optionvalue.TextOptionValue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class RenderingRulesTest {

	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets xsl: prefixed elements in the stylesheets below resolve to the
		// XSL namespace when option values read or rewrite them.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	static ImageTemplate image(String xml) throws Exception {
		// A template that breaks a placement or value rule makes parseImage throw
		// ImageRenderingException, as the second test expects.
		return new ImageXMLSerializer().parseImage(null, new DOMSource(parse(xml)));
	}

	@Test
	void fieldsWithoutYStackAndTextAttributesInherit() throws Exception {
		// The first field is turned by 90, so its 50x20 box occupies 20x50. The second field has
		// no y and is placed below it at 10 + 50 = 60. The third goes to 60 + 20 = 80, and the
		// rect between them does not shift it. The first text overrides the font size with 8 but
		// takes bold from its field. The second text takes size 20 from the image and normal
		// weight.
		ImageTemplate template = image("<image width='100' height='200' font-size='20' background-color='red'>"
				+ "<field x='0' y='10' width='50' height='20' rotation='90' font-weight='bold'><text font-size='8'>a</text></field>"
				+ "<field x='0' width='50' height='20'><text>b</text></field><rect x='0' y='0' width='5' height='5'/>"
				+ "<field x='0' width='50' height='20'><text>c</text></field></image>");
		assertEquals(3, template.getFields().size());
		assertEquals(60, template.getFields().get(1).getPosY(), "below the rotated 20x50 bounds of the first");
		assertEquals(80, template.getFields().get(2).getPosY());
		TemplateTreeNode first = template.getFields().get(0).getTemplateTreeNode().getChilds().getFirst();
		TemplateTreeNode second = template.getFields().get(1).getTemplateTreeNode().getChilds().getFirst();
		assertEquals(8, (int) first.<Integer> getValue(Attribute.FONT_SIZE));
		assertEquals(Attribute.FontWeight.bold, first.getValue(Attribute.FONT_WEIGHT));
		assertEquals(20, (int) second.<Integer> getValue(Attribute.FONT_SIZE));
		assertEquals(Attribute.FontWeight.normal, second.getValue(Attribute.FONT_WEIGHT));
		assertEquals(0, template.getFields().get(1).getTemplateTreeNode().<Color> getValue(Attribute.BACKGROUND_COLOR).getAlpha(),
				"background colour is not inherited");
		// Elements are counted as field 0, field 1, rect 2 and field 3, so the third field carries
		// number 3.
		assertEquals(3, template.getFields().get(2).getTemplateTreeNode().getFieldId(), "element number counts the rect");
	}

	@Test
	void misplacedElementsAndBadValuesNameTheirElement() throws Exception {
		// In both documents the offending element is the second child: a text placed directly in
		// the image, and a field given a color attribute. The element number carried by the
		// OptionException cause is therefore 1.
		for (String xml : new String[] { "<image width='9' height='9'><rect x='0' y='0' width='1' height='1'/><text>t</text></image>",
				"<image width='9' height='9'><line x-from='0' y-from='0' x-to='1' y-to='1'/><field x='0' y='0' width='5' height='5' color='blue'/></image>" }) {
			ImageRenderingException exc = assertThrows(ImageRenderingException.class, () -> image(xml));
			assertEquals(1, ((OptionException) exc.getCause()).getFieldId(), exc.getMessage());
		}
	}

	@Test
	void aBadFieldIsReportedAndTheOthersAreDrawn() throws Exception {
		// A 2x2 all-black image as base64 for the img element, which has to fill its 8x8 field.
		String black = ImageSerializer.toBase64String(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB));
		// The barcode digits fail the EAN-13 checksum in field 0, yet the rectangle and the image
		// after it must still be drawn.
		ESLImage image = new ESLImage(image("<image width='60' height='40'><field x='0' y='0' width='60' height='20'>"
				+ "<barcode type='ean13'>4006381333932</barcode></field><rect x='0' y='30' width='60' height='10' background-color='black'/>"
				+ "<field x='40' y='20' width='8' height='8'><img data='" + black + "'/></field></image>"));
		assertFalse(image.isSuccessful());
		RenderingExceptionElement error = (RenderingExceptionElement) image.getStatus().getElements().get(0);
		assertEquals(0, error.getFieldId());
		assertTrue(error.getElement().getMessage().contains("checksum"), error.getElement().getMessage());
		// Masking with 0xffffff drops the alpha byte. The point (30,35) lies in the black rect
		// spanning y 30 to 40. The point (47,27) lies inside the img field from x 40 to 48 and y
		// 20 to 28, while (39,27), one pixel left of it, stays white.
		assertEquals(0, image.getImage().getRGB(30, 35) & 0xffffff);
		assertEquals(0, image.getImage().getRGB(47, 27) & 0xffffff, "embedded image data scaled to its field");
		assertEquals(0xffffff, image.getImage().getRGB(39, 27) & 0xffffff);
	}

	@Test
	void rotationsAreClockwise() {
		// Only the top-left pixel of a 3x2 image is red. Turning the image clockwise by 90 gives a
		// 2x3 image whose top-right pixel (1,0) is red.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0xff0000);
		BufferedImage rotated = ImageUtils.rotate(image, 90);
		assertEquals(2, rotated.getWidth());
		assertEquals(0xff0000, rotated.getRGB(1, 0) & 0xffffff);
		// The rectangle variant follows the same direction: the top-left 1x1 cell lands at x 1
		// with y 0.
		assertEquals(new Rectangle(1, 0, 1, 1), ImageUtils.rotate(90, new Rectangle(0, 0, 1, 1), 2, 3));
		assertEquals(new Rectangle(1, 38, 40, 20), ImageUtils.rotate(270, new Rectangle(2, 1, 20, 40), 100, 60));
		Rectangle field = new Rectangle(5, 6, 80, 30);
		// Turning the field by 30 degrees and back is compared with a tolerance of one pixel in
		// each dimension.
		Rectangle reverted = ImageUtils.revertRotation(ImageUtils.rotateRectangle(field, 30), 30);
		assertEquals(80, reverted.width, 1, "whole pixels");
		assertEquals(30, reverted.height, 1);
		// At 270 the rectangle keeps its corner at (5,6) and swaps width and height.
		assertEquals(new Rectangle(5, 6, 30, 80), ImageUtils.rotateRectangle(field, 270));
	}

	@Test
	void optionValuesKeepXSLInstructions() throws Exception {
		Document xsl = parse("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><field x='1'><text>a</text></field></xsl:stylesheet>");
		Element field = (Element) xsl.getElementsByTagName("field").item(0);
		ElementAttributeOptionValue<String> y = new ElementAttributeOptionValue<String>(field, "y", null, new StringStringConverter());
		// An XSL instruction cannot sit inside an attribute value, so setting one removes the y
		// attribute. The instruction is kept in the element instead and is read back as the same
		// string.
		y.setValueFromString("<xsl:value-of select=\"/Record/Y\"/>");
		assertFalse(field.hasAttribute("y"));
		assertEquals("<xsl:value-of select=\"/Record/Y\"/>", y.getValueAsString());
		// A plain value returns to the attribute. The single remaining child is the original text
		// element.
		y.setValueFromString("7");
		assertEquals("7", field.getAttribute("y"));
		assertEquals(1, field.getChildNodes().getLength(), "the xsl:attribute is gone");
		// A null value clears the option, so reading it gives null.
		y.setValueFromString(null);
		assertNull(y.getValueAsString());

		TextOptionValue text = new TextOptionValue((Element) field.getFirstChild());
		// Text that mixes an XSL instruction with an escaped ampersand reads back unchanged. A
		// bare less-than sign in plain text is stored escaped.
		text.setValueFromString("Price: <xsl:value-of select=\"Price\"/> &amp; more");
		assertEquals("Price: <xsl:value-of select=\"Price\"/> &amp; more", text.getValueAsString());
		text.setValueFromString("a < b");
		assertEquals("a &lt; b", text.getValueAsString());
	}

	@Test
	void templatesCallTheUtilityFunctions() throws Exception {
		// The u prefix binds DefaultTemplateUtils through the Xalan Java extension namespace, so
		// the stylesheet can call its methods. exclude-result-prefixes keeps that prefix off the
		// produced image element.
		String xsl = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' "
				+ "xmlns:u='xalan://at.draverel.esl.template.DefaultTemplateUtils' exclude-result-prefixes='u'><xsl:template match='/'>"
				+ "<image width='9' height='9'><xsl:value-of select=\"concat(u:integerPart(/P), '|', u:fractionPart(/P), '|', "
				+ "u:formatNumber('3,5', '0.00'), '|', u:unitPrice('2.49', '0.5', '1'))\"/></image></xsl:template></xsl:stylesheet>";
		DOMSource result = new ImageXMLSerializer().transformTemplate(new StreamSource(new StringReader(xsl)), new DOMSource(parse("<P>12.05</P>")));
		// With P = 12.05, integerPart gives 12 and fractionPart gives 05. formatNumber accepts the
		// comma in 3,5 and gives 3.50 for pattern 0.00. unitPrice gives 4.98, the value of 2.49
		// divided by 0.5.
		assertEquals("12|05|3.50|4.98", ((Document) result.getNode()).getDocumentElement().getTextContent());
	}
}
