package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * LED flashing where the period is the flashing time in seconds.
 */
public class BasicLEDDurationFlashingUpdateTask extends BasicLEDFlashingUpdateTask {

    public BasicLEDDurationFlashingUpdateTask(UUID taskId, Address address, TaskPriority priority, int color, int pattern, int period) {
        super(taskId, address, priority, color, pattern, period);
    }
}
