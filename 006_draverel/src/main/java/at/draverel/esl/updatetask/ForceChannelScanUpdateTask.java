package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Makes a label scan for its access point again, on the used channels or on all.
 */
public class ForceChannelScanUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final boolean scanAllChannels;

    public ForceChannelScanUpdateTask(UUID taskId, Address address, TaskPriority priority, boolean scanAllChannels) {
        super(taskId, address, priority);
        this.scanAllChannels = scanAllChannels;
    }

    public boolean isScanAllChannels() {
        return scanAllChannels;
    }
}
