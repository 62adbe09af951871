package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.options.converter.Converter;

import java.util.List;

/**
 * A named, typed value with a default. An option that was never set (or set to null) has its
 * default as value.
 */
public abstract class Option<T> {

	private final String key;
	private final T defaultValue;
	private final Converter<T> converter;
	private T value;

	protected Option(String key, T defaultValue, Converter<T> converter) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.converter = converter;
	}

	public String getKey() {
		return key;
	}

	public T getValue() {
		return value != null ? value : defaultValue;
	}

	public T getDefault() {
		return defaultValue;
	}

	public void set(T value) {
		this.value = value;
	}

	public boolean isDefault() {
		return value == null || value.equals(defaultValue);
	}

	public Converter<T> getStringConverter() {
		return converter;
	}

	public String getValueAsString() throws OptionException {
		return converter.convert(getValue());
	}

	public String getDefaultValueAsString() throws OptionException {
		return converter.convert(defaultValue);
	}

	public void setValueFromString(String text) throws OptionException {
		try {
			set(converter.reconvert(text));
		} catch (ConversionException exc) {
			throw new OptionException(String.format("Invalid value for %s: %s", key, exc.getMessage()), exc);
		}
	}

	/**
	 * The allowed values as text, or null when any value of the type is allowed.
	 */
	public List<String> getChoices() {
		return null;
	}

	@Override
	public String toString() {
		return key + "=" + converter.convert(getValue());
	}
}
