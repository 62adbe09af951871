/*
 * Boolean option whose text form is read and written by BooleanStringConverter.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.BooleanStringConverter;

public class BooleanOption extends Option<Boolean> {

	public BooleanOption(String key, Boolean defaultValue) {
		super(key, defaultValue, new BooleanStringConverter());
	}
}
