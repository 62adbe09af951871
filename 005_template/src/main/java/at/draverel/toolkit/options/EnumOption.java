package at.draverel.toolkit.options;

import at.draverel.toolkit.options.converter.EnumStringConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * An option whose values are the constants of an enum, written by their names.
 */
public class EnumOption<E extends Enum<E>> extends Option<E> {

	private final Class<E> enumClass;

	public EnumOption(String key, Class<E> enumClass, E defaultValue) {
		super(key, defaultValue, new EnumStringConverter<E>(enumClass));
		this.enumClass = enumClass;
	}

	@Override
	public List<String> getChoices() {
		List<String> choices = new ArrayList<String>();
		for (E constant : enumClass.getEnumConstants()) {
			choices.add(constant.name());
		}
		return choices;
	}
}
