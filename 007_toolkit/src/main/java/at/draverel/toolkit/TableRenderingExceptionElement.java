/*
 * A rendering error entry, always at ERROR level. Beyond the field id, it holds the row and column
 * of the failing cell and a description of the table, which are stored as given and only read
 * back.
 */
package at.draverel.toolkit;

/**
 * A rendering error of one cell of a table field.
 */
public class TableRenderingExceptionElement extends RenderingExceptionElement {

	private final int rowNumber;
	private final int columnNumber;
	private final String tableDescription;

	public TableRenderingExceptionElement(Exception exception, int fieldId, int rowNumber, int columnNumber, String tableDescription) {
		super(exception, fieldId);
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
