/*
 * Answers a join request. The header is 0x0C, with 0x10 added when the task accepts, and it is
 * followed by the task's channel set as a 16-bit mask. The reply is decoded as a ping by
 * AbstractPingCommand, and the channel mask is rebuilt from the task on each call.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.JoinUpdateTask;

import java.io.IOException;

public class JoinCommand extends AbstractPingCommand<JoinUpdateTask> {

    public static final int COMMAND_ID = 0x0C;

    public JoinCommand(JoinUpdateTask updateTask) {
        // The accept flag is fixed into the header at construction, so accept gives 0x1C and
        // reject gives 0x0C, even though isAccept reads the task again later.
        super(COMMAND_ID | (updateTask.isAccept() ? 0x10 : 0), updateTask, null);
    }

    public boolean isAccept() {
        return getUpdateTask().isAccept();
    }

    public boolean isReject() {
        return !isAccept();
    }

    public ChannelMask getChannelMask() {
        return new ChannelMask(getUpdateTask().getChannels());
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        serialStream.writeWord(getChannelMask().getMask());
    }

    @Override
    public String toString() {
        return String.format("JOIN %s %s", isAccept() ? "ACCEPT" : "REJECT", getAddress());
    }

}
