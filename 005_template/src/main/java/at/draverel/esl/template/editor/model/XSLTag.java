package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.TemplateAttributeParameter;
import at.draverel.esl.template.editor.common.TemplateCompletionProvider;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionContainer;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;
import at.draverel.toolkit.tree.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.MarkupTagCompletion;
import org.w3c.dom.Element;

/**
 * Base model of a template field. Every option is kept in two places, the option tree (for lookup
 * by key or path) and the flat option list, and both are updated together.
 */
public abstract class XSLTag {

    public static final String CHOICE_NONE = "None";

    private int fieldId;
    private Element tagElement;
    private DesignTemplateModel templateModel;
    private OptionTreeNode optionTreeNode;
    private final TemplateNode[] templateNodes;

    private final List<Option<?>> defaultOptions;
    private List<Option<?>> optionList;

    private TemplateTreeNode templateTreeNode;

    private TemplateCompletionProvider completionProvider = new TemplateCompletionProvider();

    /**
     * Builds up a tag model and registers the default options of its template nodes.
     *
     * @throws OptionException
     */
    public XSLTag(int fieldId, Element tagElement, DesignTemplateModel templateModel,
                  String optionContainerName, String optionContainerPrintName, TemplateNode[] templateNodes)
            throws OptionException {
        this.fieldId = fieldId;
        this.tagElement = tagElement;
        this.templateModel = templateModel;
        this.templateNodes = templateNodes;

        // Both containers must exist before the loop below, because registerOption adds to each of
        // them.
        optionList = new ArrayList<Option<?>>();
        optionTreeNode = new OptionTreeNode(optionContainerName, null, optionContainerPrintName);
        // defaultOptions is still null at this point, so a fresh list is built; any later call
        // returns this same list.
        defaultOptions = getDefaultOptions();
        for (Option<?> option : defaultOptions) {
            registerOption(option);
        }
    }

    public List<Option<?>> getOptionList() {
        return optionList;
    }

    public Element getTagElement() {
        return tagElement;
    }

    /**
     * Subscribes a {@link TemplateTreeNode} for this field to achieve the possibility to
     * access the options from the templates in the editor.
     * <p/>
     * We will get the options whose key is equal to a node in the TreeNode options.
     *
     * @param templateTreeNode
     * @throws TreeException
     * @throws OptionException
     */
    public void updateTemplateTreeNode(TemplateTreeNode templateTreeNode) throws TreeException, OptionException {
        // A null node is stored as well, so getImageSourceElement then returns null. Only options
        // whose key matches a registered XSLOption receive the inherited value; a failed lookup is
        // printed and skipped so the remaining options are still processed.
        this.templateTreeNode = templateTreeNode;
        if (templateTreeNode != null) {
            for (Option<?> option : templateTreeNode.getOptions().values()) {
                try {
                    TreeNode<DisplayableOption, String> node = optionTreeNode.getNode(option.getKey());
                    if (node != null && node.getNodeElement() instanceof XSLOption) {
                        XSLOption xslOption = (XSLOption) node.getNodeElement();
                        xslOption.setInheritatedOption(option);
                    }
                } catch (TreeException exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns all {@link Option}s that can be set for every node in the xsl templates.
     *
     * @return
     * @throws OptionException
     */
    protected List<Option<?>> getDefaultOptions() throws OptionException {
        // Creates one option per attribute of every template node, in node order. A failure on any
        // attribute is wrapped in an OptionException, which aborts construction.
        if (defaultOptions == null) {
            List<Option<?>> optionList = new ArrayList<Option<?>>();
            for (TemplateNode templateNode : templateNodes) {
                for (Attribute attribute : templateNode.getAttributeList()) {
                    try {
                        optionList.add(attribute.createOption());
                    } catch (Exception exc) {
                        throw new OptionException(exc);
                    }
                }
            }
            return optionList;
        } else {
            return defaultOptions;
        }
    }

    /**
     * Unregister a previously registered option.
     *
     * @param option
     * @throws TreeException
     * @throws OptionException
     */
    protected void unregisterOption(Option<?> option) throws TreeException, OptionException {
        // Uses a fresh Changeset, so this removal is not recorded in any changeset the caller
        // holds.
        unregisterOption(option, option.getKey(), new Changeset());
    }

    /**
     * Unregister a previously registered option.
     *
     * @param option
     * @throws TreeException
     * @throws OptionException
     */
    protected void unregisterOption(Option<?> option, Changeset changeset) throws TreeException, OptionException {
        unregisterOption(option, option.getKey(), changeset);
    }

    /**
     * Unregister a previously registered option.
     *
     * @param option
     * @throws TreeException
     * @throws OptionException
     */
    protected void unregisterOption(Option<?> option, String key, Changeset changeset) throws TreeException, OptionException {
        // The path must be read before removeNode, because the node is gone afterwards. The change
        // is recorded as old value to null under the first template node, or under null when there
        // are no template nodes.
        TreeNode<DisplayableOption, String> optionNode = optionTreeNode.getNode(key);
        Path optionPath = optionNode.getNodePath();
        final String oldValue = option.getValueAsString();
        final String newValue = null;
        changeset.addChange(getFieldId(), templateNodes.length > 0 ? templateNodes[0] : null, optionPath, oldValue, newValue);
        option.set(null);
        optionTreeNode.removeNode(key);
    }

    /**
     * unregisterOption never touches the list, so the clear after the loop is what empties it.
     * Clearing inside the loop would break the iteration.
     */
    protected void unregisterOptions(List<Option<?>> optionList, Changeset changeset) throws OptionException, TreeException {
        for (Option<?> option : optionList) {
            unregisterOption(option, changeset);
        }
        optionList.clear();
    }

    protected void unregisterOptions(Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(optionList, changeset);
    }

    protected abstract void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException;

    /**
     * This method can issued to register additional options in the field.
     *
     * @throws OptionException
     */
    public void registerOption(Option<?> option) throws OptionException {
        registerOption(option, tagElement, option.getKey());
    }

    /**
     * This method can issued to register additional options in the field.
     *
     * @throws OptionException
     */
    protected void registerOption(Option<?> option, Element element, String attributeKey) throws OptionException {
        // The option key serves as both the tree key and the print name, and the tool tip is
        // resolved once, at registration.
        optionTreeNode.addNode(new OptionTreeNode(option.getKey(), new XSLAttributeOption(option, element, getToolTipText(option)), option.getKey()));
        optionList.add(option);
    }

    /**
     * Returns the tool tip for a option key. This tool tip is displayed in the properties panel when the options are marked.
     *
     * @param option
     * @return
     */
    private String getToolTipText(Option<?> option) {
        // Looks for a markup-tag completion named like one of this field's template nodes, then an
        // attribute of it with the option's key. The description is wrapped in html so Swing
        // renders it as markup, and null means no tool tip.
        for (Completion completion : completionProvider.getCompletions()) {
            if (completion instanceof MarkupTagCompletion) {
                MarkupTagCompletion tagCompletion = (MarkupTagCompletion) completion;
                for (TemplateNode templateNode : templateNodes) {
                    if (tagCompletion.getName().equals(templateNode.getKey())) {
                        for (Object object : tagCompletion.getAttributes()) {
                            if (object instanceof TemplateAttributeParameter) {
                                TemplateAttributeParameter attribute = (TemplateAttributeParameter) object;
                                if (attribute.getName().equals(option.getKey())) {
                                    return "<html>" + attribute.getDescription() + "</html>";
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * This method can issued to register additional options in the field.
     *
     * @throws OptionException
     */
    protected void registerOption(String optionKey, XSLTextOption textOption) throws OptionException {
        // The tree node holds the text option wrapper, while the list gets the plain Option it
        // wraps.
        optionTreeNode.addNode(new OptionTreeNode(optionKey, textOption, optionKey));
        optionList.add(textOption.getOption());
    }

    protected void registerOptions(OptionContainer optionContainer) throws OptionException {
        for (Option<?> option : optionContainer.getOptions()) {
            registerOption(option);
        }
    }

    /**
     * Returns the fields unique id.
     *
     * @return
     */
    public int getFieldId() {
        return fieldId;
    }

    /**
     * Returns the underlying XSL template element that is observed from the field.
     *
     * @return
     */
    protected Element getXSLElement() {
        return tagElement;
    }

    /**
     * Returns the underlying source element that is observed from the field.
     *
     * @return
     */
    protected Element getImageSourceElement() {
        // The template tree node is expected to wrap a DOM Element.
        return templateTreeNode != null ? (Element) templateTreeNode.getNode() : null;
    }

    protected TemplateTreeNode getTemplateTreeNode() {
        return templateTreeNode;
    }

    /**
     * The key must already be registered and map to an XSLOption.
     */
    protected void setOption(String optionKey, String value, Changeset changeset) throws TreeException, OptionException {
        TreeNode<DisplayableOption, String> nodeToSet = optionTreeNode.getNode(optionKey);

        // The old value is read before setValue so the changeset gets the real before and after
        // values.
        final String oldValue = nodeToSet.getNodeElement().getValue();
        ((XSLOption) nodeToSet.getNodeElement()).setValue(value);
        changeset.addChange(fieldId, templateNodes.length > 0 ? templateNodes[0] : null, nodeToSet.getNodePath(), oldValue, value);
    }

    protected DesignTemplateModel getTemplateModel() {
        return templateModel;
    }

    public OptionTreeNode getOptions() {
        return optionTreeNode;
    }

    public String getOptionValue(String key) throws TreeException {
        return optionTreeNode.getNode(key).getNodeElement().getValue();
    }

    public boolean hasOption(String key) {
        return optionTreeNode.hasNode(key);
    }

    protected abstract void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException;

    public abstract boolean isComprehensible();
}
