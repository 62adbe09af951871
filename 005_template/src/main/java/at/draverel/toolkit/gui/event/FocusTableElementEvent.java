/*
 * Immutable event carrying the row and column of one table cell; both numbers are fixed when it is
 * constructed.
 */
package at.draverel.toolkit.gui.event;

public class FocusTableElementEvent implements Event {

	private final int rowNumber;
	private final int columnNumber;

	public FocusTableElementEvent(int rowNumber, int columnNumber) {
		this.rowNumber = rowNumber;
		this.columnNumber = columnNumber;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
