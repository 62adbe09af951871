package at.draverel.toolkit.tree;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree node with an id, an element and a title. Children are kept in insertion order under their
 * ids.
 *
 * @param <E> type of the element held by each node
 * @param <K> type of the node ids
 */
public class TreeNode<E, K> {

	private final K id;
	private final E nodeElement;
	private final String title;
	private TreeNode<E, K> parent;
	private final Map<K, TreeNode<E, K>> childs = new LinkedHashMap<K, TreeNode<E, K>>();

	public TreeNode(K id, E nodeElement, String title) {
		this.id = id;
		this.nodeElement = nodeElement;
		this.title = title;
	}

	public K getId() {
		return id;
	}

	public E getNodeElement() {
		return nodeElement;
	}

	public String getTitle() {
		return title;
	}

	public TreeNode<E, K> getParent() {
		return parent;
	}

	public List<TreeNode<E, K>> getChilds() {
		return new ArrayList<TreeNode<E, K>>(childs.values());
	}

	/**
	 * Adds the node as a child (replacing a child of the same id) and makes this node its parent.
	 */
	public void addNode(TreeNode<E, K> node) {
		node.parent = this;
		childs.put(node.getId(), node);
	}

	public TreeNode<E, K> removeNode(K nodeId) {
		TreeNode<E, K> node = childs.remove(nodeId);
		if (node != null) {
			node.parent = null;
		}
		return node;
	}

	public boolean hasNode(K nodeId) {
		return childs.containsKey(nodeId);
	}

	public TreeNode<E, K> getNode(K nodeId) throws TreeException {
		TreeNode<E, K> node = childs.get(nodeId);
		if (node == null) {
			throw new TreeException(String.format("No node %s below %s", nodeId, id));
		}
		return node;
	}

	/**
	 * The ids from the root's child down to this node; the root itself is left out.
	 */
	public Path getNodePath() {
		List<String> elements = new ArrayList<String>();
		for (TreeNode<E, K> node = this; node.parent != null; node = node.parent) {
			elements.add(0, String.valueOf(node.id));
		}
		return new ConstructiblePath(elements);
	}

	/**
	 * Follows the path from this node: each element names the child id (compared as text) one
	 * level further down.
	 */
	public TreeNode<E, K> getNodeFromAbsolutePath(Path path) throws TreeException {
		TreeNode<E, K> node = this;
		for (String element : path.getElements()) {
			TreeNode<E, K> next = null;
			for (TreeNode<E, K> child : node.childs.values()) {
				if (String.valueOf(child.id).equals(element)) {
					next = child;
					break;
				}
			}
			if (next == null) {
				throw new TreeException(String.format("No node %s on path %s", element, path));
			}
			node = next;
		}
		return node;
	}

	@Override
	public String toString() {
		return title != null ? title : String.valueOf(id);
	}
}
