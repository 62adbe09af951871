package at.draverel.toolkit.options.optionvalue;

import at.draverel.toolkit.options.OptionException;

/**
 * The value of an option as it is written in an XSL template element.
 */
public interface XSLOptionValue<T> {

	/**
	 * The value written in the template, or null when the template gives none.
	 */
	String getValueAsString();

	void setValueFromString(String value) throws OptionException;

	/**
	 * The value the element takes over from its ancestors when the template gives none.
	 */
	void setInheritatedValue(String value) throws OptionException;
}
