/*
 * Duration variant of LED flashing, using sub command 0x01. The requested period is mapped to the
 * closest entry of the basic LED duration lookup table, packed into the 5-bit period field.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.core.labeltype.LabelLookupTables;
import at.draverel.esl.updatetask.BasicLEDFlashingUpdateTask;
import at.draverel.toolkit.firmware.LabelLookupTable;

public class BasicLEDDurationFlashingCommand extends BasicLEDFlashingCommand {

    private static final int FLASHING_DURATION_IDENTIFIER = 0x01;

    public BasicLEDDurationFlashingCommand(BasicLEDFlashingUpdateTask updateTask) {
        super(updateTask, FLASHING_DURATION_IDENTIFIER);
    }

    @Override
    protected int calculateEffectivePeriod(int period) {
        LabelLookupTable lookupTable = LabelLookupTables.BASIC_LED_DURATION.getLookupTable();
        LabelLookupTable.LookupTableIndex closestIndex = lookupTable.findClosestMatch(period);

        // The base index goes in bits 3-4 and the step index in bits 0-2. For example, base 2 and
        // step 5 give (2 << 3) | 5 = 21.
        int data = (closestIndex.getBaseIndex() & 0x03) << 3;
        data |= closestIndex.getStepIndex() & 0x07;
        return data;
    }

}
