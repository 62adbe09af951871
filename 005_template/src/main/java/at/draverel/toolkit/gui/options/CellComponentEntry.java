package at.draverel.toolkit.gui.options;

/**
 * Key of a cached cell editor: the row's entry and the column.
 */
public class CellComponentEntry {

	private final OptionsTableEntry entry;
	private final int column;

	public CellComponentEntry(OptionsTableEntry entry, int column) {
		this.entry = entry;
		this.column = column;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CellComponentEntry && ((CellComponentEntry) obj).column == column
				&& ((CellComponentEntry) obj).entry.equals(entry);
	}

	@Override
	public int hashCode() {
		return entry.hashCode() * 31 + column;
	}
}
