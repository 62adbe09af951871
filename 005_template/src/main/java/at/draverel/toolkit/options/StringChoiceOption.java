/*
 * Text option limited to a fixed list; values read from text are checked against the list before
 * the usual conversion.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.StringStringConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * A text option that takes one of a fixed list of values.
 */
public class StringChoiceOption extends Option<String> {

	private final List<String> choices;

	public StringChoiceOption(String key, String defaultValue, List<String> choices) {
		super(key, defaultValue, new StringStringConverter());
		// Copied, so later changes to the caller's list do not change the allowed values.
		this.choices = new ArrayList<String>(choices);
	}

	@Override
	public void setValueFromString(String text) throws OptionException {
		// A null text skips the membership check.
		if (text != null && !choices.contains(text)) {
			throw new OptionException(String.format("Invalid value for %s: '%s' is not one of %s", getKey(), text, choices));
		}
		super.setValueFromString(text);
	}

	@Override
	public List<String> getChoices() {
		return choices;
	}
}
