/*
 * Converts Integer to text and back; null stays null both ways, and text that does not parse
 * raises ConversionException.
 */
package at.draverel.toolkit.options.converter;

public class IntegerStringConverter implements Converter<Integer> {

	@Override
	public String convert(Integer value) {
		return value == null ? null : value.toString();
	}

	@Override
	public Integer reconvert(String value) throws ConversionException {
		if (value == null) {
			return null;
		}
		try {
			// Trimming matters: Integer.valueOf rejects " 42 " but accepts "42".
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException exc) {
			throw new ConversionException(String.format("'%s' is not an integer", value), exc);
		}
	}
}
