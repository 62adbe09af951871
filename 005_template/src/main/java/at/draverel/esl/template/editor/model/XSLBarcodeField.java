/*
 * A barcode tag in the design template whose set of options depends on the selected barcode type.
 * On construction, init replaces the inherited "type" option with a choice over the factory's
 * barcode identifiers. It takes the type from the element attribute, falling back to "ean13", adds
 * a "text" option from the element's text content, and registers the options of the matching
 * barcode. When the type is set through a complex setOption, setBarcodeType rebuilds every option:
 * it unregisters them, carries over values the new barcode or the template attributes also define,
 * and registers type, text and the new barcode options again.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.barcode.Barcode;
import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.barcode.BarcodeFactory;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.StringChoiceOption;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XSLBarcodeField extends XSLTag {

    public static final String TYPE = "barcode";

    public static final String OPTION_CONTAINER_NAME = "barcodeOptions";

    public static final String OPTION_CONTAINER_PRINT_NAME = "Barcode Options";

    public static final String BARCODE_CODE_OPTION_KEY = "barcodeCode";

    public static final String BARCODE_TYPE_OPTION_KEY = "type";

    private BarcodeFactory barcodeFactory;

    private Barcode barcode;
    private static final String DEFAULT_BARCODE_TYPE = "ean13";

    public XSLBarcodeField(int fieldId, Element barcodeElement, DesignTemplateModel templateModel) throws OptionException, BarcodeException, TreeException {
        super(fieldId, barcodeElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[]{TemplateNode.BARCODE});
        barcodeFactory = new BarcodeFactory();
        init();
    }

    /**
     * Removes the first inherited "type" option; breaking out right after the removal keeps the
     * loop from iterating on over a list it has just changed.
     */
    private void init() throws OptionException, BarcodeException, TreeException {
        for (Option<?> option : getOptionList()) {
            if (option.getKey().equals(BARCODE_TYPE_OPTION_KEY)) {

                unregisterOption(option);
                getOptionList().remove(option);
                break;
            }
        }

        String barcodeType = DEFAULT_BARCODE_TYPE;
        if (getTagElement().hasAttribute(BARCODE_TYPE_OPTION_KEY)) {
            barcodeType = getTagElement().getAttribute(BARCODE_TYPE_OPTION_KEY);
        }

        // The choice is registered with a null default and then set with a new Changeset, so this
        // initial value is not added to any caller's changeset.
        registerOption(new StringChoiceOption(BARCODE_TYPE_OPTION_KEY, null, barcodeFactory.getBarcodeIdentifiers()));
        setOption(BARCODE_TYPE_OPTION_KEY, barcodeType, new Changeset());

        registerOption("text", new XSLTextOption("", getXSLElement()));
        // The element's text is copied into the option only when it is non-empty, so an empty
        // element keeps the option's "" default.
        if (getTagElement().getTextContent() != null && !getTagElement().getTextContent().isEmpty()) {
            setOption("text", getTagElement().getTextContent(), new Changeset());
        }

        // Reads the type back from the option rather than using barcodeType, so the barcode is
        // built from the value the option actually holds.
        initBarcode(getOptionValue(BARCODE_TYPE_OPTION_KEY));
    }

    private void initBarcode(String barcodeType) throws OptionException, BarcodeException {
        barcode = barcodeFactory.getBarcode(barcodeType);
        registerOptions(barcode.getOptionContainer());
    }

    /**
     * Copies the option list first so the old options and their values are still available after
     * unregisterOptions has run on the current list.
     */
    private void setBarcodeType(String barcodeType, Changeset changeset) throws BarcodeException, OptionException, TreeException {
        List<Option<?>> oldOptionList = new ArrayList<Option<?>>(getOptionList());
        unregisterOptions(getOptionList(), changeset);
        barcode = barcodeFactory.getBarcode(barcodeType);

        String text = null;

        // Old options whose keys the new barcode also defines are moved into its container, so
        // shared settings survive the type switch. A non-default "text" value is remembered for
        // the new text option.
        for (Option<?> oldOption : oldOptionList) {
            if (!oldOption.getKey().equals(BARCODE_TYPE_OPTION_KEY)) {
                if (barcode.getOptionContainer().hasOption(oldOption.getKey()))
                    barcode.getOptionContainer().replaceOption(oldOption);
            }

            if (oldOption.getKey().equals("text") && !oldOption.isDefault()) {
                text = oldOption.getValueAsString();
            }
        }

        // Set the attributes to the old values
        for (Attribute attribute : TemplateNode.BARCODE.getAttributeList()) {
            if (!attribute.getKey().equals(Attribute.BARCODE_TYPE.getKey())) {
                for (Option<?> oldOption : oldOptionList) {
                    if (attribute.getKey().equals(oldOption.getKey())) {
                        // An old option at its default gets a fresh option with the attribute
                        // default; otherwise its value is copied as a string. Failures are printed
                        // and that attribute is skipped.
                        if (oldOption.isDefault()) {
                            try {
                                registerOption(attribute.createOption());
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        } else {
                            try {
                                Option<?> option = attribute.createOption();
                                option.setValueFromString(oldOption.getValueAsString());
                                registerOption(option);
                            } catch (Exception exc) {
                                exc.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        // The type is first set to the default with a new Changeset and then to the requested type
        // with the caller's changeset, so only the final assignment goes into the caller's
        // changeset.
        registerOption(new StringChoiceOption(BARCODE_TYPE_OPTION_KEY, null, barcodeFactory.getBarcodeIdentifiers()));
        setOption(BARCODE_TYPE_OPTION_KEY, DEFAULT_BARCODE_TYPE, new Changeset());

        registerOption("text", new XSLTextOption(text != null ? text : "", getXSLElement()));

        setOption(BARCODE_TYPE_OPTION_KEY, barcodeType, changeset);

        // The new barcode's options are registered last, after type and text.
        registerOptions(barcode.getOptionContainer());
    }

    /**
     * Only single-element paths are accepted. A complex change of "type" rebuilds the options
     * through setBarcodeType; every other key, or a non-complex change, is set directly.
     */
    @Override
    public void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
        if (optionPath == null) {
            throw new OptionException("Option Path is null");
        }
        if (optionPath.getSize() != 1) {
            throw new OptionException("Can't set an option on this path: [" + optionPath.toString() + "]");
        }

        final String optionKey = optionPath.getFirstElement();
        if (complex) {
            if (optionKey.equals(BARCODE_TYPE_OPTION_KEY)) {
                try {
                    setBarcodeType(value, changeset);
                } catch (BarcodeException exc) {
                    throw new OptionException(exc);
                }
                return;
            }
        }

        setOption(optionKey, value, changeset);
    }

    @Override
    public boolean isComprehensible() {
        return true;
    }

    /**
     * The barcode field has no nested elements, so only its own options are unregistered.
     */
    @Override
    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }
}
