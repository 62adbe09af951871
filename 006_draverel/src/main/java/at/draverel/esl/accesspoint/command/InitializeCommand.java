/*
 * Sends the initialize task's data frame as an uncompressed data transfer under header 0x80, with
 * window and payload sizes from the wireless configuration. toString falls back to the shared
 * transfer description.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.InitializeUpdateTask;

public class InitializeCommand extends CommittedDataCommand<InitializeUpdateTask> {

    public static final int INITIALIZE = 0x80;

    public InitializeCommand(InitializeUpdateTask updateTask, Key key, WirelessConfiguration wirelessConfiguration) {
        super(updateTask.getTaskId(), INITIALIZE, updateTask, key, updateTask.getDataFrame(), false, wirelessConfiguration);
    }

}
