/*
 * Sends a firmware image to a label as a data transmission. The byte array is held as given and
 * returned as the same array.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Sends a new firmware image to a label.
 */
public class FirmwareUpdateTask extends ExternalUpdateTask implements DataUpdateTask {

    private final byte[] data;

    public FirmwareUpdateTask(UUID taskId, Address address, TaskPriority priority, byte[] data) {
        super(taskId, address, priority);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
