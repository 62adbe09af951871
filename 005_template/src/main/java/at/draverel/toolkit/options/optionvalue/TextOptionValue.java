package at.draverel.toolkit.options.optionvalue;

import org.w3c.dom.Element;

/**
 * The content of an element (its text and XSL instructions) as an option value.
 */
public class TextOptionValue implements XSLOptionValue<String> {

	private final Element element;

	public TextOptionValue(Element element) {
		this.element = element;
	}

	@Override
	public String getValueAsString() {
		return XSLMarkup.toMarkup(element);
	}

	@Override
	public void setValueFromString(String value) {
		XSLMarkup.setMarkup(element, value);
	}

	/**
	 * XSLOption shows the inherited value; the template keeps only what it gives.
	 */
	@Override
	public void setInheritatedValue(String value) {
	}
}
