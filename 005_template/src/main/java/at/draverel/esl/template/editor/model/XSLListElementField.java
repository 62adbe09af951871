/*
 * Models one list item of a list field, identified by its index childId, which also names its
 * option container; for example, childId 2 gives "listElementOptions2" and "List Element 2". Its
 * only registered option is "text", backed by an XSLTextOption over the item element. setOption
 * accepts only single-element paths.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import org.w3c.dom.Element;

public class XSLListElementField extends XSLTag {

    public static final String OPTION_CONTAINER_NAME = "listElementOptions%d";
    public static final String OPTION_CONTAINER_PRINT_NAME = "List Element %d";

    public static final String TYPE = "LI";

    /**
     * Nothing in this class assigns it after initialization, so isComprehensible returns true.
     */
    private boolean comprehensible = true;

    private int childId;

    public XSLListElementField(int childId, XSLListField parent, int fieldId, Element listElement,
                               DesignTemplateModel templateModel) throws OptionException {
        super(fieldId, listElement, templateModel, String.format(OPTION_CONTAINER_NAME, childId),
                String.format(OPTION_CONTAINER_PRINT_NAME, childId), new TemplateNode[]{TemplateNode.LI});
        this.childId = childId;
        // Registers the text option after the superclass constructor, once the option container
        // exists.
        parseTextContents();
    }

    public int getChildId() {
        return childId;
    }

    @Override
    public void setOption(Path path, String value, Changeset changeset, boolean validate) throws OptionException, TreeException {
        if (path == null) {
            throw new OptionException("Option Path is null");
        }
        // The validate flag is not used; any single-element path is set as a plain option.
        if (path.getSize() != 1) {
            throw new OptionException("Can't set an option on this path: [" + path.toString() + "]");
        }
        String pathElement = path.getFirstElement();
        setOption(pathElement, value, changeset);
    }

    private void parseTextContents() throws OptionException {
        registerOption("text", new XSLTextOption("", getXSLElement()));
    }

    @Override
    public boolean isComprehensible() {
        return comprehensible;
    }

    @Override
    protected void unregisterOptionsRecursively(final Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }
}
