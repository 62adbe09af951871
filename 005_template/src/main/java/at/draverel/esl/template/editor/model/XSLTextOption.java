/*
 * Defines a string option keyed "text" whose value is held by a TextOptionValue on the given
 * element rather than by an attribute. It reports no tooltip and no enum.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.StringOption;
import at.draverel.toolkit.options.optionvalue.TextOptionValue;
import at.draverel.toolkit.options.optionvalue.XSLOptionValue;

import org.w3c.dom.Element;

public class XSLTextOption extends XSLOption {

    public XSLTextOption(String value, Element element) throws OptionException {
        super(new StringOption("text", value), element);
    }

    @Override
    protected XSLOptionValue<?> createOptionValue(Option<?> option, Element element) throws OptionException {
        // The value holder is always a TextOptionValue on the element, whatever option is passed
        // in.
        return new TextOptionValue(element);
    }

    @Override
    public String getToolTip() {
        return null;
    }

    public boolean isEnum() {
        return false;
    }

    @Override
    public Enum<?> getEnum() throws OptionException {
        return null;
    }
}
