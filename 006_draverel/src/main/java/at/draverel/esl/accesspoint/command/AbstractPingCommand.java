/*
 * Decodes the four-byte reply of a command into a Ping. The reply bytes are read in this order:
 * firmware version, sync quality, status flags, error flags. The result is stored through setPing,
 * which subclasses may override to pass the ping on. getPing stays null until a reply is read, and
 * also stays null when the firmware byte is zero.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Ping;

import java.io.IOException;

public class AbstractPingCommand<T extends UpdateTask> extends CommittedCommand<T> {

    private Ping ping = null;

    public AbstractPingCommand(int commandHeader, T updateTask, Key key) {
        super(commandHeader, updateTask, key);
    }

    public Ping getPing() {
        return ping;
    }

    protected void setPing(Ping ping) {
        this.ping = ping;
    }


    @Override
    protected void readReply(FrameInputStream serialStream) throws IOException {
        setPing(readPing(serialStream));
    }

    private Ping readPing(FrameInputStream serialStream) throws IOException {
        int firmwareVersionByte = serialStream.readByte();
        int syncQualityByte = serialStream.readByte();
        int statusFlags = serialStream.readByte();
        int errorFlags = serialStream.readByte();

        // A zero firmware byte means no Ping is built. All four bytes have already been read, so
        // the stream is past the reply either way.
        if (firmwareVersionByte != 0) {
            return Ping.loadPing(firmwareVersionByte, syncQualityByte, statusFlags, errorFlags);
        } else {
            return null;
        }
    }

}
