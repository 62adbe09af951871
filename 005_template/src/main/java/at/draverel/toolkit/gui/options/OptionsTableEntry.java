package at.draverel.toolkit.gui.options;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.tree.Path;

/**
 * One row of the property table: an option (null for a group) and where it sits in the option
 * tree. Two entries are equal only for the same option object, so an editor cached for one field
 * is never reused for another field's option of the same name.
 */
public class OptionsTableEntry {

	private final String id;
	private final String title;
	private final Path path;
	private final DisplayableOption displayableOption;
	private final int depth;
	private final boolean group;

	public OptionsTableEntry(String id, String title, Path path, DisplayableOption displayableOption, int depth, boolean group) {
		this.id = id;
		this.title = title;
		this.path = path;
		this.displayableOption = displayableOption;
		this.depth = depth;
		this.group = group;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public Path getPath() {
		return path;
	}

	public DisplayableOption getDisplayableOption() {
		return displayableOption;
	}

	public int getDepth() {
		return depth;
	}

	public boolean isGroup() {
		return group;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof OptionsTableEntry)) {
			return false;
		}
		OptionsTableEntry other = (OptionsTableEntry) obj;
		return id.equals(other.id) && String.valueOf(path).equals(String.valueOf(other.path))
				&& displayableOption == other.displayableOption;
	}

	@Override
	public int hashCode() {
		return id.hashCode() * 31 + String.valueOf(path).hashCode();
	}

	@Override
	public String toString() {
		return displayableOption != null ? displayableOption.getValue() : "";
	}
}
