/*
 * A rendering message entry for one table cell. The caller's level and field id go to
 * RenderingStringElement, while the row, column and table description are stored here unchanged.
 */
package at.draverel.toolkit;

/**
 * A rendering message about one cell of a table field.
 */
public class TableRenderingStringElement extends RenderingStringElement {

	private final int rowNumber;
	private final int columnNumber;
	private final String tableDescription;

	public TableRenderingStringElement(String message, ErrorLevel errorLevel, int fieldId, int rowNumber, int columnNumber,
			String tableDescription) {
		super(message, errorLevel, fieldId);
		this.rowNumber = rowNumber;
		this.columnNumber = columnNumber;
		this.tableDescription = tableDescription;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}

	public String getTableDescription() {
		return tableDescription;
	}
}
