/*
 * Groups text fields under one field id. The container has no element of its own and no template
 * nodes, so it registers no default options. Each field added through addTextField has its option
 * tree grafted into the container's option tree. Template tree updates and option changes go only
 * to the first nested field. addTextField must therefore be called at least once first, since
 * get(0) on an empty list throws IndexOutOfBoundsException.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class XSLTextFieldContainer extends XSLTag {

    /**
     * The container's own option node has an empty name.
     */
    public static final String OPTION_CONTAINER_NAME = "";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Text Field Container";

    private List<XSLTextField> nestedTextFields = new ArrayList<XSLTextField>();

    public XSLTextFieldContainer(int fieldId, DesignTemplateModel templateModel) throws OptionException {
        super(fieldId, null, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[0]);
    }

    public void addTextField(Element textElement) throws OptionException {
        nestedTextFields.add(new XSLTextField(getFieldId(), textElement, getTemplateModel()));
        // This grafts the option tree of the field just added, so its options become reachable
        // under the container.
        getOptions().addNode(nestedTextFields.get(nestedTextFields.size() - 1).getOptions());
    }

    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        /**
         * unregister options of the nested text fields recursively by calling their unregisterOptionsRecursively.
         */
        for (XSLTextField textField : nestedTextFields) {
            textField.unregisterOptionsRecursively(changeset);
        }
    }

    public void updateTemplateTreeNode(TemplateTreeNode templateTreeNode) throws TreeException, OptionException {
        // Only the first nested text field is linked to the template tree node.
        nestedTextFields.get(0).updateTemplateTreeNode(templateTreeNode);
    }

    protected void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
        // The container's own first segment is dropped. For example, a two-segment path reaches
        // the first field as one segment and sets that field's own option.
        optionPath = optionPath.removeFirstElement();
        nestedTextFields.get(0).setOption(optionPath, value, changeset, complex);
    }

    /**
     * The container is comprehensible only if every nested field is; with no nested fields it
     * returns true.
     */
    public boolean isComprehensible() {
        boolean comprehensible = true;
        for (XSLTextField textField : nestedTextFields) {
            if (!textField.isComprehensible()) {
                comprehensible = false;
            }
        }
        return comprehensible;
    }
}
