/*
 * A Swing TreeNode for one element of a record's XML, holding a node name, a path relative to the
 * record root, a stored value and its child entries. Children are attached through addChild, and a
 * node counts as a leaf exactly when it has none. toString does not display the stored value: it
 * evaluates the node's path with XPath against the model's current record source, so labels follow
 * whichever record is selected. The stored value only decides whether a leaf shows a value at all,
 * and deleteValue turns that display off.
 */
package at.draverel.esl.template.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

public class XMLTreeEntry implements TreeNode {

    /**
     * Prepended to each relative path, so a path such as "Article/Name" is evaluated as
     * "/Record/Article/Name".
     */
    private static final String PREFIX = "/Record/";

    private String value;

    private final String path;

    private final String nodeName;

    private List<TreeNode> childNodes;

    private XMLTreeEntry parent;

    private final TemplateModel model;

    public XMLTreeEntry(XMLTreeEntry parent, String nodeName, String path, String value, TemplateModel model) {
        this.model = model;
        this.parent = parent;
        this.nodeName = nodeName;
        this.path = path;
        this.value = value;
        childNodes = new ArrayList<TreeNode>();
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return childNodes.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return childNodes.size();
    }

    @Override
    public TreeNode getParent() {
        return parent;
    }

    @Override
    public int getIndex(TreeNode node) {
        return childNodes.indexOf(node);
    }

    /**
     * Children are allowed only when some exist, so an entry with no children is reported as a
     * leaf.
     */
    @Override
    public boolean getAllowsChildren() {
        return getChildCount() > 0;
    }

    @Override
    public boolean isLeaf() {
        return !getAllowsChildren();
    }

    @Override
    public Enumeration children() {
        return Collections.enumeration(childNodes);
    }

    public String getValue() {
        return value;
    }

    /**
     * Compiles a new XPath on each call and evaluates it as a string, which gives the text of the
     * first matching node, or an empty string when nothing matches.
     */
    public String compile(DOMSource source) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().compile(PREFIX + getPath()).evaluate(source.getNode());
    }

    public String getPath() {
        return path;
    }

    public String getNodeName() {
        return nodeName;
    }

    /**
     * An XPath error leaves the shown value empty. A leaf with a non-empty stored value is shown
     * as "name (value)", for example "price (9.99)"; any other node shows only its name.
     */
    @Override
    public String toString() {
        String value = "";
        try {
            value = compile(model.getRecordSource());
        } catch (XPathExpressionException ignore) {
        }
        return getChildCount() == 0 && getValue() != null && !getValue().isEmpty() ? String.format("%s (%s)", getNodeName(), value) : getNodeName();
    }

    public void addChild(XMLTreeEntry childNode) {
        childNodes.add(childNode);
    }

    public void deleteValue() {
        value = null;
    }
}
