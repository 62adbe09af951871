package at.draverel.esl.template;

import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.Option;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.w3c.dom.Node;

/**
 * One element (or text) of an image document with the options of its attributes. An option holds
 * the value the element gives, else the inherited one, else the default.
 */
public class TemplateTreeNode {

	private final Node node;
	private final TemplateNode templateNode;
	private final TemplateTreeNode parent;
	private final int fieldId;
	private final LinkedList<TemplateTreeNode> childs = new LinkedList<TemplateTreeNode>();
	private final Map<String, Option<?>> options = new LinkedHashMap<String, Option<?>>();

	public TemplateTreeNode(Node node, TemplateNode templateNode, TemplateTreeNode parent, int fieldId) {
		this.node = node;
		this.templateNode = templateNode;
		this.parent = parent;
		this.fieldId = fieldId;
		if (parent != null) {
			parent.childs.add(this);
		}
	}

	public Node getNode() {
		return node;
	}

	public TemplateNode getTemplateNode() {
		return templateNode;
	}

	public TemplateTreeNode getParent() {
		return parent;
	}

	public LinkedList<TemplateTreeNode> getChilds() {
		return childs;
	}

	public Map<String, Option<?>> getOptions() {
		return options;
	}

	/**
	 * The number of the top level element this node belongs to, -1 for the image itself.
	 */
	public int getFieldId() {
		return fieldId;
	}

	/**
	 * The value of the attribute at this node: its own option, else the value of the nearest
	 * enclosing node that has one, else the default.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(Attribute attribute) {
		for (TemplateTreeNode current = this; current != null; current = current.parent) {
			Option<?> option = current.options.get(attribute.getKey());
			if (option != null) {
				return (T) option.getValue();
			}
		}
		try {
			return (T) attribute.createOption().getValue();
		} catch (Exception exc) {
			return null;
		}
	}
}
