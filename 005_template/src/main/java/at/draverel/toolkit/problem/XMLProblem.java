/*
 * Pairs a Problem with the XMLValidationElement that locates it. The element comes before severity
 * in the constructor, whereas RenderingProblem and RenderingTableProblem take their location last.
 */
package at.draverel.toolkit.problem;

import at.draverel.toolkit.XMLValidationElement;

/**
 * A validation error with its place in an XML document.
 */
public class XMLProblem extends Problem {

	private final XMLValidationElement validationElement;

	public XMLProblem(XMLValidationElement validationElement, ProblemSeverity severity, String proposedBehaviour, String description) {
		super(severity, proposedBehaviour, description);
		this.validationElement = validationElement;
	}

	public XMLValidationElement getValidationElement() {
		return validationElement;
	}
}
