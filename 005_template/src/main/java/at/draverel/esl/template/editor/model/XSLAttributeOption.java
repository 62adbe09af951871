/*
 * An XSL option whose value is kept in an attribute of the XSL element, named by the option key.
 * It adds a tooltip and, for enum options, access to the enum default.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.options.EnumOption;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.converter.Converter;
import at.draverel.toolkit.options.optionvalue.ElementAttributeOptionValue;
import at.draverel.toolkit.options.optionvalue.XSLOptionValue;

import org.w3c.dom.Element;

public class XSLAttributeOption extends XSLOption {

    private String toolTip;

    public XSLAttributeOption(Option<?> option, Element xslElement, String toolTip) throws OptionException {
        super(option, xslElement);
        this.toolTip = toolTip;
    }

    @Override
    protected XSLOptionValue<?> createOptionValue(Option<?> option, Element xslElement) throws OptionException {
        try {
            return ElementAttributeOptionValue.class.getConstructor(Element.class, String.class, String.class, Converter.class).newInstance(
                    xslElement, option.getKey(), option.getDefaultValueAsString(), option.getStringConverter());
        } catch (Exception exc) {
            throw new OptionException(exc);
        }
    }

    @Override
    public String getToolTip() {
        return toolTip;
    }

    public boolean isEnum() {
        return (getOption() instanceof EnumOption);
    }

    /**
     * Returns the option's default, not its current value; the cast fails for options that are not
     * EnumOptions, so isEnum should be checked first.
     */
    @Override
    public Enum<?> getEnum() throws OptionException {
        EnumOption<?> option = (EnumOption<?>) getOption();
        return (Enum<?>) option.getDefault();
    }
}
