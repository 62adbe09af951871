package at.draverel.toolkit.options.converter;

/**
 * Turns values into their string form and back. A null value stands for null text either way.
 */
public interface Converter<T> {

	String convert(T value);

	T reconvert(String value) throws ConversionException;
}
