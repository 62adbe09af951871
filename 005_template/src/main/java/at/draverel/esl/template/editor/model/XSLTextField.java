/*
 * Models a text element of the template as an editable field. At construction it searches the
 * element for an ordered list and then an unordered one. If it finds one, it wraps the first in an
 * XSLListField and grafts that list's option subtree into this field's options. Otherwise it
 * registers a single "text" option bound to the element's content. setOption handles
 * single-segment paths itself and forwards deeper paths to the list field.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XSLTextField extends XSLTag {

    public static final String OPTION_CONTAINER_NAME = "textOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Text Field Options";

    /**
     * The type as it is written down in a {@link Element#getAttribute(String)}.
     */
    public static final String TYPE = "text";

    private boolean comprehensible = true;

    /**
     * The list contained in this text field, if any.
     */
    private XSLListField listField;

    /**
     * Builds up a tag model for the textfield.
     *
     * @throws OptionException
     */
    public XSLTextField(int fieldId, Element textElement, DesignTemplateModel templateModel) throws OptionException {
        super(fieldId, textElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[]{TemplateNode.TEXT});
        // look for lists
        listField = null;
        // getElementsByTagName searches all descendants in document order, so item(0) is the first
        // list anywhere inside the element, even a nested one.
        NodeList orderedNodeList = textElement.getElementsByTagName("ol");
        NodeList unorderedNodeList = textElement.getElementsByTagName("ul");

        try {
            // an ordered list takes precedence over an unordered one
            if (orderedNodeList.getLength() > 0) {
                listField = new XSLListField(getFieldId(), (Element) orderedNodeList.item(0), getTemplateModel(), textElement);
            } else if (unorderedNodeList.getLength() > 0) {
                listField = new XSLListField(getFieldId(), (Element) unorderedNodeList.item(0), getTemplateModel(), textElement);
            }
            if (listField != null) {
                // The list's options sit under a subtree, so their paths have more than one
                // segment; this is why setOption forwards multi-segment paths to the list.
                getOptions().addNode(listField.getOptions());
            } else {
                parseTextContents();
            }
        } catch (Exception exc) {
            // Any failure while building the list or registering the text option reaches the
            // caller as an OptionException.
            throw new OptionException(exc);
        }
    }

    @Override
    public void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
        if (optionPath == null) {
            throw new OptionException("Option Path is null");
        }
        // For example, path "text" sets this field's own option, while a longer path is passed to
        // the list field unchanged, together with the complex flag.
        if (optionPath.getSize() != 1) {
            /**
             * Field is a (ordered/unordered) list. We have to look the path deeper.
             */
            if (listField != null) {
                listField.setOption(optionPath, value, changeset, complex);
            } else {
                throw new OptionException("Can't set an option on this path: [" + optionPath.toString() + "]");
            }
        } else {
            String optionKey = optionPath.getFirstElement();
            setOption(optionKey, value, changeset);
        }
    }

    private void parseTextContents() throws OptionException {
        // Through XSLTag.registerOption, this adds a node keyed "text" to the option tree and adds
        // the option to the own option list; its initial value is empty.
        registerOption("text", new XSLTextOption("", getXSLElement()));
    }

    public boolean isComprehensible() {
        return comprehensible;
    }

    /**
     * This unregisters only the options held in this field's own option list.
     */
    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }
}
