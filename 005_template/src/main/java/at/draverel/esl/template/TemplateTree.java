package at.draverel.esl.template;

/**
 * The elements of an image document, matched with their template nodes.
 */
public class TemplateTree {

	private final TemplateTreeNode root;

	public TemplateTree(TemplateTreeNode root) {
		this.root = root;
	}

	public TemplateTreeNode getRoot() {
		return root;
	}
}
