/*
 * Extends a rendering problem with the record that was being rendered, so each problem can be
 * traced to its input record.
 */
package at.draverel.esl.template.editor.common;

import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.toolkit.problem.ProblemSeverity;
import at.draverel.toolkit.problem.RenderingProblem;

public class RecordRenderingProblem extends RenderingProblem {
	
	private final XMLRecordInterface record;

	public RecordRenderingProblem(ProblemSeverity severity, String proposedBehaviour, String description, int fieldId, XMLRecordInterface record) {
		super(severity, proposedBehaviour, description, fieldId);
		this.record = record;
	}

	public XMLRecordInterface getRecord() {
		return record;
	}

}
