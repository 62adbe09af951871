package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Makes the LED of a label flash in a colour and pattern; the period means a repeat count or a
 * duration, by subclass.
 */
public abstract class BasicLEDFlashingUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final int color;
    private final int pattern;
    private final int period;

    protected BasicLEDFlashingUpdateTask(UUID taskId, Address address, TaskPriority priority, int color, int pattern, int period) {
        super(taskId, address, priority);
        this.color = color;
        this.pattern = pattern;
        this.period = period;
    }

    public int getColor() {
        return color;
    }

    public int getPattern() {
        return pattern;
    }

    public int getPeriod() {
        return period;
    }
}
