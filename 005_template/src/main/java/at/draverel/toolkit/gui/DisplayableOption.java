package at.draverel.toolkit.gui;

import at.draverel.toolkit.options.OptionException;

import java.util.List;

/**
 * An option as the property table shows and edits it.
 */
public interface DisplayableOption {
	String getValue();

	/**
	 * The simple class name of the option, e.g. "BooleanOption", "EnumOption", "ColorOption".
	 */
	String getOptionType();

	List<String> getChoices();

	String getToolTip();

	boolean isEnum();

	Enum<?> getEnum() throws OptionException;
}
