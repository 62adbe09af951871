/*
 * Converts booleans to and from text, with null mapping to null in both directions.
 */
package at.draverel.toolkit.options.converter;

/**
 * Accepts "true" and "false" in any case.
 */
public class BooleanStringConverter implements Converter<Boolean> {

	@Override
	public String convert(Boolean value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Boolean reconvert(String value) throws ConversionException {
		if (value == null) {
			return null;
		}
		// Surrounding spaces are ignored, so " TRUE " reads as true; anything else, such as "yes",
		// throws.
		if (value.trim().equalsIgnoreCase("true")) {
			return Boolean.TRUE;
		}
		if (value.trim().equalsIgnoreCase("false")) {
			return Boolean.FALSE;
		}
		throw new ConversionException(String.format("'%s' is neither true nor false", value));
	}
}
