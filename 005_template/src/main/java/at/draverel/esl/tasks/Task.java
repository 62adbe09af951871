package at.draverel.esl.tasks;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.updatetask.TaskPriority;

/**
 * A job for one label: show an image on one of its pages.
 */
public abstract class Task {

	private final LabelId labelId;
	private final TaskPriority priority;
	private final long externalId;
	private final boolean forceUpdate;
	private final Page page;
	private final boolean preload;

	/**
	 * @param externalId  the caller's id of the task
	 * @param forceUpdate send the image even when the label already shows it
	 * @param preload     store the image on the page without switching the display to it
	 */
	protected Task(LabelId labelId, TaskPriority priority, long externalId, boolean forceUpdate, Page page, boolean preload) {
		this.labelId = labelId;
		this.priority = priority;
		this.externalId = externalId;
		this.forceUpdate = forceUpdate;
		this.page = page;
		this.preload = preload;
	}

	public LabelId getLabelId() {
		return labelId;
	}

	public TaskPriority getPriority() {
		return priority;
	}

	public long getExternalId() {
		return externalId;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	public Page getPage() {
		return page;
	}

	public boolean isPreload() {
		return preload;
	}

	public abstract TaskType getTaskType();
}
