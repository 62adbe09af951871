package at.draverel.toolkit.options.optionvalue;

import at.draverel.toolkit.options.converter.Converter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An attribute of a template element as an option value. A value holding XSL instructions is
 * written as an xsl:attribute child of the element instead of a plain attribute.
 */
public class ElementAttributeOptionValue<T> implements XSLOptionValue<T> {

	private final Element element;
	private final String key;

	/**
	 * The default and the converter stay with the option; XSLOption shows the default.
	 */
	public ElementAttributeOptionValue(Element element, String key, String defaultValue, Converter<T> converter) {
		this.element = element;
		this.key = key;
	}

	private Element findXSLAttribute() {
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && XSLMarkup.XSL_NAMESPACE.equals(child.getNamespaceURI())
					&& "attribute".equals(child.getLocalName()) && key.equals(((Element) child).getAttribute("name"))) {
				return (Element) child;
			}
		}
		return null;
	}

	@Override
	public String getValueAsString() {
		Element xslAttribute = findXSLAttribute();
		if (xslAttribute != null) {
			return XSLMarkup.toMarkup(xslAttribute);
		}
		return element.hasAttribute(key) ? element.getAttribute(key) : null;
	}

	/**
	 * Null or empty text removes the attribute, so the default or the inherited value applies.
	 */
	@Override
	public void setValueFromString(String value) {
		Element xslAttribute = findXSLAttribute();
		if (xslAttribute != null) {
			element.removeChild(xslAttribute);
		}
		element.removeAttribute(key);
		if (value == null || value.isEmpty()) {
			return;
		}
		if (XSLMarkup.isMarkup(value)) {
			xslAttribute = element.getOwnerDocument().createElementNS(XSLMarkup.XSL_NAMESPACE, "xsl:attribute");
			xslAttribute.setAttribute("name", key);
			XSLMarkup.setMarkup(xslAttribute, value);
			element.insertBefore(xslAttribute, element.getFirstChild());
		} else {
			element.setAttribute(key, value);
		}
	}

	/**
	 * XSLOption shows the inherited value; the template keeps only what it gives.
	 */
	@Override
	public void setInheritatedValue(String value) {
	}
}
