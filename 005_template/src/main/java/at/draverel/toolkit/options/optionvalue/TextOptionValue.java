package at.draverel.toolkit.options.optionvalue;

import org.w3c.dom.Element;

/**
 * The content of an element (its text and XSL instructions) as an option value.
 */
public class TextOptionValue implements XSLOptionValue<String> {

	private final Element element;
	private String inheritatedValue;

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

	@Override
	public void setInheritatedValue(String value) {
		this.inheritatedValue = value;
	}
}
