/*
 * Couples a DataCommand with the data update task it serves, taking the target address from the
 * task. The public constructor passes the actual bytes, which DataCommand pads to whole payloads.
 * The protected constructor passes only a size and leaves the stored data empty. Both take window
 * and payload sizes from the wireless configuration.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.DataUpdateTask;

import java.util.UUID;

public abstract class CommittedDataCommand<T extends DataUpdateTask> extends DataCommand {

    private final T updateTask;

    public CommittedDataCommand(UUID id, int commandHeader, T updateTask, Key key, byte[] data, boolean compressed, WirelessConfiguration wirelessConfiguration) {
        super(id, commandHeader, updateTask.getAddress(), key, data, compressed, wirelessConfiguration);
        this.updateTask = updateTask;
    }

    protected CommittedDataCommand(UUID id, int commandHeader, T updateTask, Key key, int dataSize, boolean compressed, WirelessConfiguration wirelessConfiguration) {
        super(id, commandHeader, updateTask.getAddress(), key, dataSize, compressed, wirelessConfiguration.getWindowSize(), wirelessConfiguration.getPayloadSize());
        this.updateTask = updateTask;
    }

    public T getUpdateTask() {
        return updateTask;
    }

}
