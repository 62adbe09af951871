/*
 * Serializes an element's children to markup text and parses such text back into child nodes.
 * toMarkup walks text, CDATA and element nodes recursively, escaping text and attribute values and
 * dropping xmlns attributes; other node types, such as comments, are skipped. setMarkup clears the
 * element and parses text containing '<' or '&' inside a wrapper element that declares the xsl
 * prefix, then imports the parsed nodes. Any other text, or text that fails to parse, becomes one
 * text node.
 */
package at.draverel.toolkit.options.optionvalue;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads and writes the content of a template element as markup text, so that an option value may
 * hold XSL instructions such as &lt;xsl:value-of select="..."/&gt;.
 */
final class XSLMarkup {

	static final String XSL_NAMESPACE = "http://www.w3.org/1999/XSL/Transform";

	private XSLMarkup() {
	}

	/**
	 * Only '<' counts as markup here; text with just '&' is not markup, though setMarkup still
	 * tries to parse it.
	 */
	static boolean isMarkup(String value) {
		return value != null && value.contains("<");
	}

	static String toMarkup(Node parent) {
		StringBuilder builder = new StringBuilder();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			append(builder, child);
		}
		return builder.toString();
	}

	private static void append(StringBuilder builder, Node node) {
		if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
			builder.append(escape(node.getNodeValue(), false));
		} else if (node.getNodeType() == Node.ELEMENT_NODE) {
			builder.append('<').append(node.getNodeName());
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				Node attribute = attributes.item(i);
				// Namespace declarations are dropped, so a written xsl: prefix relies on the
				// wrapper in setMarkup declaring it when the text is read back.
				if (!attribute.getNodeName().startsWith("xmlns")) {
					builder.append(' ').append(attribute.getNodeName()).append("=\"").append(escape(attribute.getNodeValue(), true)).append('"');
				}
			}
			if (node.hasChildNodes()) {
				builder.append('>').append(toMarkup(node)).append("</").append(node.getNodeName()).append('>');
			} else {
				// Childless elements are written self-closing, e.g. <xsl:value-of select="a"/>.
				builder.append("/>");
			}
		}
	}

	private static String escape(String text, boolean attribute) {
		// '&' is replaced first so that the entities added next are not escaped twice.
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return attribute ? escaped.replace("\"", "&quot;") : escaped;
	}

	/**
	 * Replaces the children of the element by the markup. Text that does not parse as markup is
	 * taken as plain text.
	 */
	static void setMarkup(Element element, String value) {
		while (element.getFirstChild() != null) {
			element.removeChild(element.getFirstChild());
		}
		if (value == null || value.isEmpty()) {
			return;
		}
		Document document = element.getOwnerDocument();
		if (isMarkup(value) || value.contains("&")) {
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document fragment = factory.newDocumentBuilder().parse(new InputSource(new StringReader(
						"<fragment xmlns:xsl=\"" + XSL_NAMESPACE + "\">" + value + "</fragment>")));
				for (Node child = fragment.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
					element.appendChild(document.importNode(child, true));
				}
				return;
			} catch (Exception exc) {
				// not well-formed: kept as plain text below
			}
		}
		element.appendChild(document.createTextNode(value));
	}
}
