/*
 * Integer option; its text conversion is done by IntegerStringConverter.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.IntegerStringConverter;

public class IntegerOption extends Option<Integer> {

	public IntegerOption(String key, Integer defaultValue) {
		super(key, defaultValue, new IntegerStringConverter());
	}
}
