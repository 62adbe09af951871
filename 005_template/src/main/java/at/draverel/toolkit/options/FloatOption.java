/*
 * Float option whose text form goes through FloatStringConverter.
 */
package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.FloatStringConverter;

public class FloatOption extends Option<Float> {

	public FloatOption(String key, Float defaultValue) {
		super(key, defaultValue, new FloatStringConverter());
	}
}
