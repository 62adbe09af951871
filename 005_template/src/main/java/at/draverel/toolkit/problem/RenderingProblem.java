/*
 * Adds a field id to a Problem's severity and texts; toString still shows only severity and
 * description.
 */
package at.draverel.toolkit.problem;

/**
 * A problem of one rendered field.
 */
public class RenderingProblem extends Problem {

	private final int fieldId;

	public RenderingProblem(ProblemSeverity severity, String proposedBehaviour, String description, int fieldId) {
		super(severity, proposedBehaviour, description);
		this.fieldId = fieldId;
	}

	public int getFieldId() {
		return fieldId;
	}
}
