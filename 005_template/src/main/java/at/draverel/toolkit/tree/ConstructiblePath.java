package at.draverel.toolkit.tree;

import java.util.Arrays;
import java.util.List;

/**
 * A path that callers may build themselves, from keys or as a copy of another path.
 */
public class ConstructiblePath extends Path {

	public ConstructiblePath(String... elements) {
		super(Arrays.asList(elements));
	}

	public ConstructiblePath(List<String> elements) {
		super(elements);
	}

	public ConstructiblePath(Path path) {
		super(path.elements);
	}
}
