/*
 * Abstract base that binds an option definition to a DOM element through an XSLOptionValue, which
 * subclasses build in createOptionValue; any exception from that is wrapped in an OptionException.
 * getValue shows the value stored for the element first, then an inherited value that differs from
 * the default, then the default, then an empty string. setValue and setInheritatedOption pass
 * through to the option value.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.optionvalue.XSLOptionValue;

import java.util.List;

import org.w3c.dom.Element;

public abstract class XSLOption implements DisplayableOption {

    private Option<?> option;
    private final Element element;
    private final XSLOptionValue<?> optionValue;
    private Option<?> inheritatedOption; // optional

    public XSLOption(final Option<?> option, final Element element) throws OptionException {
        this.option = option;
        this.element = element;
        try {
            // Runs inside the base constructor, so subclass fields are not yet initialized when
            // createOptionValue executes.
            optionValue = createOptionValue(option, element);
        } catch (Exception e) {
            throw new OptionException(e);
        }
    }

    protected abstract XSLOptionValue<?> createOptionValue(final Option<?> option, final Element element) throws OptionException;

    @Override
    public String getValue() {
        Object o = null;
        /*
         * check explicitly if xsl option value exists
         * */
        o = optionValue.getValueAsString();
        if (o != null) {
            return o.toString();
        }
        /*
         * use option's default value for display
         * */
        try {
            o = option.getDefaultValueAsString();
            // default value is overwritten by inherited value
            if (inheritatedOption != null
                    && inheritatedOption.getValueAsString() != null
                    && !inheritatedOption.getValueAsString().equals(o))
                o = inheritatedOption.getValueAsString();
        } catch (OptionException e) {
            // If reading the default throws, o stays null and an empty string is returned.
            e.printStackTrace();
        }

        return o != null ? o.toString() : "";
    }

    @Override
    public String getOptionType() {
        return getOption().getClass().getSimpleName();
    }

    @Override
    public List<String> getChoices() {
        return getOption().getChoices();
    }

    public Option<?> getOption() {
        return option;
    }

    public Element getElement() {
        return element;
    }

    /**
     * sets the value
     */
    public void setValue(final String newValue) throws OptionException {
        optionValue.setValueFromString(newValue);
    }

    public void setInheritatedOption(final Option<?> inheritatedOption) throws OptionException {
        this.inheritatedOption = inheritatedOption;
        // inheritatedOption must not be null, since its value is read at once and handed to the
        // option value.
        optionValue.setInheritatedValue(inheritatedOption.getValueAsString());
    }

}
