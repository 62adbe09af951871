package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * LED flashing where the period is the number of flashes.
 */
public class BasicLEDRepeatCountFlashingUpdateTask extends BasicLEDFlashingUpdateTask {

    public BasicLEDRepeatCountFlashingUpdateTask(UUID taskId, Address address, TaskPriority priority, int color, int pattern, int period) {
        super(taskId, address, priority, color, pattern, period);
    }
}
