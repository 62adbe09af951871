/*
 * Repeat-count variant of LED flashing, using sub command 0x00. The task's period is used directly
 * as a count, clamped to 0-31.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.updatetask.BasicLEDFlashingUpdateTask;

public class BasicLEDRepeatCountFlashingCommand extends BasicLEDFlashingCommand {

    private static final int FLASHING_COUNT_IDENTIFIER = 0x00;
    private static final int LOWER_LIMIT = 0x00;
    private static final int UPPER_LIMIT = 0x1F;

    public BasicLEDRepeatCountFlashingCommand(BasicLEDFlashingUpdateTask updateTask) {
        super(updateTask, FLASHING_COUNT_IDENTIFIER);
    }

    @Override
    protected int calculateEffectivePeriod(int period) {
        // Clamps rather than masks, so 40 becomes 31 and -3 becomes 0, where a mask would wrap the
        // value instead.
        return Math.max(LOWER_LIMIT, Math.min(UPPER_LIMIT, period));
    }

}
