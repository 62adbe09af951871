/*
 * Builds a data transfer for an aux page update task. The task's prepared aux page bytes are sent
 * under header 0xA0, uncompressed, with window and payload sizes taken from the wireless
 * configuration. toString puts AUX_PAGE in front of the shared transfer description.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.AuxPageUpdateTask;

public class AuxPageDataCommand extends CommittedDataCommand<AuxPageUpdateTask> {

    private static final int DATA_AUX_PAGE = 0xA0;

    public AuxPageDataCommand(AuxPageUpdateTask updateTask, Key key, WirelessConfiguration wirelessConfiguration) {
        super(updateTask.getTaskId(), DATA_AUX_PAGE, updateTask, key, updateTask.getAuxPageData().prepareData(), false, wirelessConfiguration);
    }

    @Override
    public String toString() {
        return String.format("AUX_PAGE %s", super.toString());
    }

}
