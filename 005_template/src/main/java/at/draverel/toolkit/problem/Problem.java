package at.draverel.toolkit.problem;

/**
 * One entry of the problems list: how bad it is, what the program does about it and what went
 * wrong.
 */
public abstract class Problem {

	private final ProblemSeverity severity;
	private final String proposedBehaviour;
	private final String description;

	protected Problem(ProblemSeverity severity, String proposedBehaviour, String description) {
		this.severity = severity;
		this.proposedBehaviour = proposedBehaviour;
		this.description = description;
	}

	public ProblemSeverity getSeverity() {
		return severity;
	}

	public String getProposedBehaviour() {
		return proposedBehaviour;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return severity + ": " + description;
	}
}
