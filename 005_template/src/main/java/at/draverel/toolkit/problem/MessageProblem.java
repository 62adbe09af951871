/*
 * A problem carrying just severity, proposed behaviour and description, with no location.
 */
package at.draverel.toolkit.problem;

public class MessageProblem extends Problem {

	public MessageProblem(ProblemSeverity severity, String proposedBehaviour, String description) {
		super(severity, proposedBehaviour, description);
	}
}
