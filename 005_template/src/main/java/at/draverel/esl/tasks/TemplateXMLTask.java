/*
 * Template task whose record is a DOM document; it reports TEMPLATE_XML. UpdateImageFactory copies
 * the record's document element into the Record it builds, and a null record, or one without a
 * document element, is left out.
 */
package at.draverel.esl.tasks;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.template.TemplateSource;
import at.draverel.esl.updatetask.TaskPriority;

import org.w3c.dom.Document;

/**
 * A template task whose record is an XML document.
 */
public class TemplateXMLTask extends TemplateTask {

	/**
	 * Not checked for null; null means the task has no record.
	 */
	private final Document record;

	public TemplateXMLTask(LabelId labelId, TaskPriority priority, long externalId, boolean forceUpdate, TemplateSource templateSource,
			Document record, Page page, boolean preload) {
		super(labelId, priority, externalId, forceUpdate, templateSource, page, preload);
		this.record = record;
	}

	@Override
	public Document getRecord() {
		return record;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.TEMPLATE_XML;
	}
}
