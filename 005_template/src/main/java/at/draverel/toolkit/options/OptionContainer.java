package at.draverel.toolkit.options;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Options kept under their keys, in the order they were added.
 */
public class OptionContainer {

	private final Map<String, Option<?>> options = new LinkedHashMap<String, Option<?>>();

	public void addOption(Option<?> option) {
		options.put(option.getKey(), option);
	}

	public Option<?> getOption(String key) {
		return options.get(key);
	}

	public boolean hasOption(String key) {
		return options.containsKey(key);
	}

	/**
	 * Puts the option in the place of the one with the same key.
	 */
	public void replaceOption(Option<?> option) {
		options.put(option.getKey(), option);
	}

	public Collection<Option<?>> getOptions() {
		return options.values();
	}
}
