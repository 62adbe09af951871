package at.draverel.esl.tasks;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.template.TemplateSource;
import at.draverel.esl.updatetask.TaskPriority;

import org.w3c.dom.Document;

/**
 * A task whose image is rendered from a template and a record.
 */
public abstract class TemplateTask extends Task {

	private final TemplateSource templateSource;

	protected TemplateTask(LabelId labelId, TaskPriority priority, long externalId, boolean forceUpdate, TemplateSource templateSource,
			Page page, boolean preload) {
		super(labelId, priority, externalId, forceUpdate, page, preload);
		this.templateSource = templateSource;
	}

	public TemplateSource getTemplateSource() {
		return templateSource;
	}

	/**
	 * The record the template is applied to, or null for none.
	 */
	public abstract Document getRecord();
}
