/*
 * Makes a label refresh its display as a single command, with no fields beyond the common task
 * ones.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Makes a label refresh its display.
 */
public class RefreshDisplayUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    public RefreshDisplayUpdateTask(UUID taskId, Address address, TaskPriority priority) {
        super(taskId, address, priority);
    }
}
