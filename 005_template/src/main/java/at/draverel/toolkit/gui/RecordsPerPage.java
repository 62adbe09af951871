package at.draverel.toolkit.gui;

/**
 * How many records one page of a paged dataset holds.
 */
public enum RecordsPerPage {
	SINGLE(1);

	private final int count;

	RecordsPerPage(int count) {
		this.count = count;
	}

	public int getCount() {
		return count;
	}
}
