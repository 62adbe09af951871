/*
 * Sends a wakeup to the address of a ForceWakeup request: header 0x0B followed by a 16-bit
 * slots-to-sleep count. It uses the same id as event confirmation, but it is a plain transmission
 * command with no update task.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.ForceWakeup;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;

import java.io.IOException;

public class ForceWakeupCommand extends TransmissionCommand {

    public static final int COMMAND_ID = 0x0B;

    private final int slotsToSleep;

    public ForceWakeupCommand(ForceWakeup forceWakeup) {
        super(COMMAND_ID, forceWakeup.getAddress(), null);
        this.slotsToSleep = forceWakeup.getSlotsToSleep();
    }

    public int getSlotsToSleep() {
        return slotsToSleep;
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        serialStream.writeWord(slotsToSleep);
    }

    @Override
    public String toString() {
        return String.format("WAKEUP %s +%d", getAddress(), slotsToSleep);
    }

}
