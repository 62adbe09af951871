/*
 * Restarts a label as a single command, carrying no data beyond the common task fields.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Makes a label restart.
 */
public class RebootUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    public RebootUpdateTask(UUID taskId, Address address, TaskPriority priority) {
        super(taskId, address, priority);
    }
}
