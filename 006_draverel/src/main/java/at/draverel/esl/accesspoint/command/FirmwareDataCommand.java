/*
 * Sends firmware as an uncompressed data transfer under header 0xE0. The bytes come from the
 * firmware update task, and the window and payload sizes come from the wireless configuration.
 * toString puts FIRMWARE in front of the shared transfer description.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.FirmwareUpdateTask;

public class FirmwareDataCommand extends CommittedDataCommand<FirmwareUpdateTask> {

    public static final int DATA_FIRMWARE = 0xE0;

    public FirmwareDataCommand(FirmwareUpdateTask updateTask, Key key, WirelessConfiguration wirelessConfiguration) {
        super(updateTask.getTaskId(), DATA_FIRMWARE, updateTask, key, updateTask.getData(), false, wirelessConfiguration);
    }

    @Override
    public String toString() {
        return String.format("FIRMWARE %s", super.toString());
    }

}
