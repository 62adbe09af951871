/*
 * Adds field id, row and column to a Problem so one table cell can be located; toString omits
 * them.
 */
package at.draverel.toolkit.problem;

/**
 * A problem of one cell of a rendered table field.
 */
public class RenderingTableProblem extends Problem {

	private final int fieldId;
	/**
	 * Row and column are kept as given, with no range or base checked.
	 */
	private final int rowNumber;
	private final int columnNumber;

	public RenderingTableProblem(ProblemSeverity severity, String proposedBehaviour, String description, int fieldId, int rowNumber, int columnNumber) {
		super(severity, proposedBehaviour, description);
		this.fieldId = fieldId;
		this.rowNumber = rowNumber;
		this.columnNumber = columnNumber;
	}

	public int getFieldId() {
		return fieldId;
	}

	public int getRowNumber() {
		return rowNumber;
	}

	public int getColumnNumber() {
		return columnNumber;
	}
}
