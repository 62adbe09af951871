/*
 * Converts enum constants to their names and back, after trimming spaces; the name match is case
 * sensitive.
 */
package at.draverel.toolkit.options.converter;

/**
 * Converts enum constants by their exact names.
 */
public class EnumStringConverter<E extends Enum<E>> implements Converter<E> {

	private final Class<E> enumClass;

	public EnumStringConverter(Class<E> enumClass) {
		this.enumClass = enumClass;
	}

	@Override
	public String convert(E value) {
		return value == null ? null : value.name();
	}

	@Override
	public E reconvert(String value) throws ConversionException {
		if (value == null) {
			return null;
		}
		try {
			return Enum.valueOf(enumClass, value.trim());
		} catch (IllegalArgumentException exc) {
			// An unknown name becomes a ConversionException listing every constant, with the
			// original exception kept as the cause.
			throw new ConversionException(String.format("'%s' is not one of %s", value, java.util.Arrays.toString(enumClass.getEnumConstants())), exc);
		}
	}
}
