/*
 * Encodes an LED flashing request as one 16-bit word, sent high byte first. The word holds a
 * constant top bit, a 4-bit sub command, a 3-bit color, a 3-bit pattern and a 5-bit period.
 * Subclasses pick the sub command id and turn the task's period into the 5-bit value through
 * calculateEffectivePeriod. The command is built with a null key.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.BasicLEDFlashingUpdateTask;

import java.io.IOException;

public abstract class BasicLEDFlashingCommand extends CommittedCommand<BasicLEDFlashingUpdateTask> {

    public static final int COMMAND_ID = 0x05;
    private final int subCommandId;

    public BasicLEDFlashingCommand(BasicLEDFlashingUpdateTask updateTask, int subCommandId) {
        super(COMMAND_ID, updateTask, null);
        this.subCommandId = subCommandId;
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        BasicLEDFlashingUpdateTask updateTask = getUpdateTask();

        int color = updateTask.getColor();
        int pattern = updateTask.getPattern();
        int period = calculateEffectivePeriod(updateTask.getPeriod());

        int data = 0x8000; // Bit mask being always set
        data |= (subCommandId & 0x0F) << 11; // Sub command; bits 11-14
        data |= (color & 0x07) << 8;  // Color; bits 8-10
        data |= (pattern & 0x07) << 5; // Pattern; bits 5-7
        data |= (period & 0x1F); // Period; bits 0-4

        // Values wider than their fields are cut off by the masks, not rejected. For example, sub
        // 1, color 2, pattern 3 and period 21 give 0x8000|0x0800|0x0200|0x0060|0x15 = 0x8A75, sent
        // as 0x8A then 0x75.
        serialStream.write(data >> 8);
        serialStream.write(data);
    }

    /**
     * Implementations should return 0-31, because any higher bits are dropped by the 0x1F mask in
     * writeCommandData.
     */
    protected abstract int calculateEffectivePeriod(int period);

}
