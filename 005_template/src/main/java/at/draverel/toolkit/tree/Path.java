/*
 * Stores its own copy of the keys, and getElements returns another copy. The remove and add
 * methods build new ConstructiblePath instances, so no method here changes an existing path.
 * Equality and hash follow the key list, and toString joins the keys with '/'.
 */
package at.draverel.toolkit.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable list of node keys leading from one tree node down to another. Every change returns
 * a new path.
 */
public class Path {

	protected final List<String> elements;

	protected Path(List<String> elements) {
		this.elements = new ArrayList<String>(elements);
	}

	public String getFirstElement() {
		return elements.isEmpty() ? null : elements.get(0);
	}

	public String getLastElement() {
		return elements.isEmpty() ? null : elements.get(elements.size() - 1);
	}

	public int getSize() {
		return elements.size();
	}

	public List<String> getElements() {
		return new ArrayList<String>(elements);
	}

	public Path removeFirstElement() {
		// Math.min keeps the empty path valid: an empty path gives another empty path, while [a,b]
		// gives [b].
		return new ConstructiblePath(elements.subList(Math.min(1, elements.size()), elements.size()));
	}

	public Path removeLastElement() {
		return new ConstructiblePath(elements.subList(0, Math.max(0, elements.size() - 1)));
	}

	public Path addLastElement(String element) {
		List<String> list = new ArrayList<String>(elements);
		list.add(element);
		return new ConstructiblePath(list);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Path && ((Path) obj).elements.equals(elements);
	}

	@Override
	public int hashCode() {
		return elements.hashCode();
	}

	@Override
	public String toString() {
		return String.join("/", elements);
	}
}
