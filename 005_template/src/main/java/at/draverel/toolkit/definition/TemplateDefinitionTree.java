package at.draverel.toolkit.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * Which element may stand inside which: the image holds fields and shapes, a field holds a text,
 * a barcode or an image, a text holds plain text, line breaks and lists.
 */
public class TemplateDefinitionTree {

	private static final TemplateDefinitionTree TREE = new TemplateDefinitionTree();

	private final TemplateDefinitionNode root;

	private TemplateDefinitionTree() {
		root = new TemplateDefinitionNode(TemplateNode.ROOT_IMAGE, null);
		TemplateDefinitionNode field = root.add(TemplateNode.FIELD);
		root.add(TemplateNode.LINE);
		root.add(TemplateNode.RECT);
		root.add(TemplateNode.ELLIPSE);
		TemplateDefinitionNode text = field.add(TemplateNode.TEXT);
		field.add(TemplateNode.BARCODE).add(TemplateNode.PLAIN_TEXT);
		field.add(TemplateNode.IMAGE);
		text.add(TemplateNode.PLAIN_TEXT);
		text.add(TemplateNode.BR);
		for (TemplateNode listNode : new TemplateNode[] { TemplateNode.UL, TemplateNode.OL }) {
			TemplateDefinitionNode item = text.add(listNode).add(TemplateNode.LI);
			item.add(TemplateNode.PLAIN_TEXT);
			item.add(TemplateNode.BR);
		}
	}

	public static TemplateDefinitionTree getTree() {
		return TREE;
	}

	public TemplateDefinitionNode getRoot() {
		return root;
	}

	public static class TemplateDefinitionNode {

		private final TemplateNode templateNode;
		private final TemplateDefinitionNode parent;
		private final List<TemplateDefinitionNode> childs = new ArrayList<TemplateDefinitionNode>();

		TemplateDefinitionNode(TemplateNode templateNode, TemplateDefinitionNode parent) {
			this.templateNode = templateNode;
			this.parent = parent;
		}

		private TemplateDefinitionNode add(TemplateNode child) {
			TemplateDefinitionNode node = new TemplateDefinitionNode(child, this);
			childs.add(node);
			return node;
		}

		public TemplateNode getTemplateNode() {
			return templateNode;
		}

		public TemplateDefinitionNode getParent() {
			return parent;
		}

		public Iterable<TemplateDefinitionNode> getChilds() {
			return childs;
		}

		/**
		 * The allowed child for an element name, or null when the name may not stand here.
		 */
		public TemplateDefinitionNode getChild(String key) {
			for (TemplateDefinitionNode child : childs) {
				if (child.templateNode.getKey().equals(key)) {
					return child;
				}
			}
			return null;
		}
	}
}
