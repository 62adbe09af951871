/*
 * Task that carries a finished BufferedImage and reports BINARY_IMAGE, the one type ServiceClient
 * checks for before casting to this class to read and send the image.
 */
package at.draverel.esl.tasks;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.updatetask.TaskPriority;

import java.awt.image.BufferedImage;

/**
 * A task with an image that is already drawn.
 */
public class BinaryImageTask extends Task {

	private final BufferedImage image;

	public BinaryImageTask(LabelId labelId, TaskPriority priority, long externalId, boolean forceUpdate, BufferedImage image, Page page,
			boolean preload) {
		super(labelId, priority, externalId, forceUpdate, page, preload);
		this.image = image;
	}

	public BufferedImage getImage() {
		return image;
	}

	@Override
	public TaskType getTaskType() {
		return TaskType.BINARY_IMAGE;
	}
}
