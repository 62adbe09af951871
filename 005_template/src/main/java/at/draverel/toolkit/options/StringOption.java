/*
 * Plain text option with no restriction; StringStringConverter handles its text form.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.StringStringConverter;

public class StringOption extends Option<String> {

	public StringOption(String key, String defaultValue) {
		super(key, defaultValue, new StringStringConverter());
	}
}
