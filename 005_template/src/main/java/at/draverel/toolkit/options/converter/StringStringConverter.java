/*
 * Identity converter: text passes unchanged both ways, null included, and reconvert never throws.
 */
package at.draverel.toolkit.options.converter;

public class StringStringConverter implements Converter<String> {

	@Override
	public String convert(String value) {
		return value;
	}

	@Override
	public String reconvert(String value) {
		return value;
	}
}
