/*
 * A command task with no payload beyond the label address, task id and priority held by its
 * superclass.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Resets all counters of a label.
 */
public class ResetAllCountersUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    public ResetAllCountersUpdateTask(UUID taskId, Address address, TaskPriority priority) {
        super(taskId, address, priority);
    }
}
