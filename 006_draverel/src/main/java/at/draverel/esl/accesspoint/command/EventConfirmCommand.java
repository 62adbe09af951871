/*
 * Confirms a label event. After header 0x0B it sends the task's event type byte and then a zero
 * byte. The reply is decoded as a ping by AbstractPingCommand.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.EventConfirmUpdateTask;

import java.io.IOException;

public class EventConfirmCommand extends AbstractPingCommand<EventConfirmUpdateTask> {

    public static final int COMMAND_ID = 0x0B;

    public EventConfirmCommand(EventConfirmUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        int eventType = getUpdateTask().getEventType();
        serialStream.write(eventType);
        serialStream.writeByte(0);
    }

    @Override
    public String toString() {
        int eventType = getUpdateTask().getEventType();
        return String.format("EVENT CONFIRM %s %d", getAddress(), eventType);
    }

}
