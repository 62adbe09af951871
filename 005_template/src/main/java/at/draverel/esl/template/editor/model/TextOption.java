/*
 * Read-only display option holding a fixed text value, with no choices, tooltip or enum.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.gui.DisplayableOption;

import java.util.List;

public class TextOption implements DisplayableOption {

    private final String value;
    private String optionType;

    public TextOption(String value, Class<?> optionClass) {
        this.value = value;
        // The type is the class's simple name: String.class gives "String". A null class throws
        // NullPointerException.
        this.optionType = optionClass.getSimpleName();
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String getOptionType() {
        return optionType;
    }

    @Override
    public List<String> getChoices() {
        return null;
    }

    @Override
    public String getToolTip() {
        return null;
    }

    public boolean isEnum() {
        return false;
    }

    @Override
    public Enum<?> getEnum() {
        return null;
    }
}
