/*
 * Converts Float to text and back; null stays null both ways, and text that does not parse raises
 * ConversionException.
 */
package at.draverel.toolkit.options.converter;

public class FloatStringConverter implements Converter<Float> {

	@Override
	public String convert(Float value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Float reconvert(String value) throws ConversionException {
		if (value == null) {
			return null;
		}
		try {
			return Float.valueOf(value.trim());
		} catch (NumberFormatException exc) {
			// The message quotes the untrimmed input and keeps the parse error as its cause.
			throw new ConversionException(String.format("'%s' is not a number", value), exc);
		}
	}
}
