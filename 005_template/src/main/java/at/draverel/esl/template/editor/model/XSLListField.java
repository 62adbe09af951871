/*
 * Models an ordered or unordered list element whose list type is the element's own name.
 * Construction registers a "list-type" choice option defaulting to that name. It then wraps each
 * "li" descendant in an XSLListElementField keyed by its index and appends that child's options
 * under this field's options. setOption routes three-element paths to a child and two-element
 * paths to this list, where a validated list-type change renames the DOM element itself.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.StringChoiceOption;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XSLListField extends XSLTag {

    public static final String OPTION_CONTAINER_NAME = "listOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "List Options";

    public static final String TYPE_ORDERED = "ol";
    public static final String TYPE_UNORDERED = "ul";

    public static final String TYPE_IDENTIFIER = "list-type";

    /**
     * Keys are the children's indices 0 to n-1 in document order, as returned by getChildId.
     */
    private Map<Integer, XSLListElementField> childs;
    private String listType;

    public XSLListField(int fieldId, Element listElement, DesignTemplateModel templateModel, Element textNode)
            throws OptionException, BarcodeException, TreeException {
        super(fieldId, listElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME,
                new TemplateNode[]{TemplateNode.UL, TemplateNode.OL});
        childs = new HashMap<Integer, XSLListElementField>();
        // listType comes from the element name. The registered option default follows it.
        listType = listElement.getNodeName();

        List<String> choices = new ArrayList<String>();
        choices.add(TYPE_UNORDERED);
        choices.add(TYPE_ORDERED);
        // The choices are ul then ol, and the default is the element name read just above.
        registerOption(new StringChoiceOption(TYPE_IDENTIFIER, listType, choices));

        initChilds();
    }

    private void initChilds() throws OptionException {
        // getElementsByTagName covers all descendants in document order, which gives each item its
        // index.
        NodeList childNodes = getTagElement().getElementsByTagName("li");
        if (childNodes.getLength() > 0) {
            for (int i = 0; i < childNodes.getLength(); i++) {
                Element listElement = (Element) childNodes.item(i);

                XSLListElementField listElementField = new XSLListElementField(i, this,
                        getFieldId(), listElement, getTemplateModel());

                // Each child's options are added under this list's options, which is why child
                // option paths have three elements.
                childs.put(listElementField.getChildId(), listElementField);
                // simply append the options of the field, as the path will not influence type validation...
                getOptions().addNode(listElementField.getOptions());
            }
        }
    }

    @Override
    public void setOption(Path path, String value, Changeset changeset, boolean validate) throws OptionException, TreeException {
        if (path == null) {
            throw new OptionException("Option Path is null");
        }
        String pathElement = path.getLastElement();
        // A three-element path goes to the child whose number the middle element names (e.g.
        // listElementOptions2), with the last path element used as the option name.
        if (path.getSize() == 3) {
            pathElement = path.getLastElement();
            // For a path whose last two elements are listElementOptions2 and text, replaceAll
            // strips the non-digits to get 2, and child 2 gets its text option set; validate is
            // not passed on.
            childs.get(Integer.valueOf(path.getElements().get(1).replaceAll("\\D", ""))).setOption(pathElement, value, changeset);
        } else if (path.getSize() == 2) {
            // With validate, a list-type value must be ol or ul; it renames the element rather
            // than going through setOption. Without validate it is stored as a plain option. Paths
            // of other sizes do nothing.
            if (validate && pathElement.equals(TYPE_IDENTIFIER)) {
                if (value.equals(TYPE_ORDERED) || value.equals(TYPE_UNORDERED)) {
                    changeListType(value);
                } else {
                    throw new OptionException(String.format("Unrecognized list type %s", value));
                }
            } else {
                setOption(pathElement, value, changeset);
            }
        }
    }

    /**
     * renames the list element to the given list type
     *
     * @param listType new list field name
     */
    private void changeListType(String listType) {
        // Renaming only happens when the type actually changes; the stored listType is updated to
        // match.
        if (!this.listType.equals(listType)) {
            getTagElement().getOwnerDocument().renameNode(getTagElement(), null, listType);
            this.listType = listType;
        }
    }

    @Override
    public boolean isComprehensible() {
        return true;
    }

    @Override
    protected void unregisterOptionsRecursively(final Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }
}
