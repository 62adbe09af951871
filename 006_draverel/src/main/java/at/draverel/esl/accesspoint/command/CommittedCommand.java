/*
 * Base for commands tied to an update task. The task supplies the target address and is kept so
 * subclasses can build request data or store reply values. readReply(Reply) wraps the reply bytes
 * in a FrameInputStream and passes it to the protected readReply. By default that method reads
 * four bytes and discards them.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Reply;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public abstract class CommittedCommand<T extends UpdateTask> extends TransmissionCommand {

    private final T updateTask;

    public CommittedCommand(int commandHeader, T updateTask, Key key) {
        super(commandHeader, updateTask.getAddress(), key);
        this.updateTask = updateTask;
    }

    public T getUpdateTask() {
        return updateTask;
    }

    public void readReply(Reply reply) throws IOException {
        FrameInputStream serialStream = new FrameInputStream(new ByteArrayInputStream(reply.getData()));
        readReply(serialStream);
    }

    protected void readReply(FrameInputStream serialStream) throws IOException {
        // Subclasses override this to decode the same four bytes. Any override should consume them
        // too, as every override shown here does.
        byte[] data = new byte[4];
        serialStream.readBytes(data, 0, 4);
    }

}
