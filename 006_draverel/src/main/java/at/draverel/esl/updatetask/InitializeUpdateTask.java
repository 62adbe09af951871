/*
 * Sends a label its initialization data frame as a data transmission, keeping the given array as
 * is.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Sends a label its initialization data frame.
 */
public class InitializeUpdateTask extends ExternalUpdateTask implements DataUpdateTask {

    private final byte[] dataFrame;

    public InitializeUpdateTask(UUID taskId, Address address, TaskPriority priority, byte[] dataFrame) {
        super(taskId, address, priority);
        this.dataFrame = dataFrame;
    }

    public byte[] getDataFrame() {
        return dataFrame;
    }
}
