/*
 * Node of a tree that pairs a DOM element with its TemplateTreeNode. The parent is fixed at
 * construction, while children are appended through addChild. Passing a parent to the constructor
 * does not add the node to that parent's children, so the caller must call addChild as well.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.TemplateTreeNode;

import java.util.LinkedList;

import org.w3c.dom.Element;

public class XSLTemplateTreeNode {

    private LinkedList<XSLTemplateTreeNode> childs = new LinkedList<XSLTemplateTreeNode>();
    private final XSLTemplateTreeNode parent;
    private Element nodeElement;
    private TemplateTreeNode templateTreeNode;

    public XSLTemplateTreeNode(XSLTemplateTreeNode parent, Element nodeElement, TemplateTreeNode templateTreeNode) {
        this.parent = parent;
        this.nodeElement = nodeElement;
        this.templateTreeNode = templateTreeNode;
    }

    public void addChild(XSLTemplateTreeNode child) {
        childs.add(child);
    }

    /**
     * This returns the live list, so a caller that changes it changes the tree.
     */
    public LinkedList<XSLTemplateTreeNode> getChilds() {
        return childs;
    }

    public Element getNodeElement() {
        return nodeElement;
    }

    public TemplateTreeNode getTemplateTreeNode() {
        return templateTreeNode;
    }


    public XSLTemplateTreeNode getParent() {
        return parent;
    }
}
