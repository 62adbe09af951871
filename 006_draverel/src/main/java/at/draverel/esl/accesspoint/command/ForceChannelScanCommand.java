/*
 * Sends a channel scan request: header 0x0A followed by a 16-bit channel mask. The mask comes from
 * the channel set given at construction, unless the task asks to scan all channels, in which case
 * every WirelessChannel value is included.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.updatetask.ForceChannelScanUpdateTask;

import java.io.IOException;
import java.util.Set;

public class ForceChannelScanCommand extends CommittedCommand<ForceChannelScanUpdateTask> {

    public static final int COMMAND_ID = 0x0A;

    private final ChannelMask channelMask;

    public ForceChannelScanCommand(ForceChannelScanUpdateTask updateTask, Set<WirelessChannel> channels) {
        super(COMMAND_ID, updateTask, null);
        this.channelMask = new ChannelMask(channels);
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        ChannelMask channelMask = getChannelMask();
        serialStream.writeWord(channelMask.getMask());
    }

    public ChannelMask getChannelMask() {
        // The task flag is read on each call, so writeCommandData and callers of this method see
        // the same choice. With the flag set, any channels passed to the constructor are ignored.
        return getUpdateTask().isScanAllChannels() ? ChannelMask.all() : channelMask;
    }

}
