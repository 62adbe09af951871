/*
 * Ping command with header 0x01. Its decoded reply is stored on the command and also on its ping
 * update task, through the setPing override.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.updatetask.PingUpdateTask;
import at.draverel.esl.wireless.Ping;

public class CommittedPingCommand extends AbstractPingCommand<PingUpdateTask> {

    public CommittedPingCommand(PingUpdateTask updateTask) {
        super(0x01, updateTask, null);
    }

    @Override
    public String toString() {
        return String.format("FORCED PING %s", getAddress());
    }

    @Override
    protected void setPing(Ping ping) {
        super.setPing(ping);
        // This runs even when the reply has a zero firmware byte, in which case the task receives
        // null.
        getUpdateTask().setPing(ping);
    }
}
