/*
 * Asks a label for configuration values. The request carries the config ids of the task's first
 * two configs, with 0xFF for any missing slot. From the four-byte reply, only the first config is
 * decoded: a value of the width its type gives is read, the rest is skipped, and the value is
 * stored on the task. Every branch consumes exactly four bytes.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.GetConfigUpdateTask;
import at.draverel.esl.updatetask.LabelConfig;

import java.io.IOException;
import java.util.List;

public class GetConfigCommand extends CommittedCommand<GetConfigUpdateTask> {

    public static final int COMMAND_ID = 0x06;
    /**
     * Id written for an unused config slot in the request.
     */
    private static final int NO_CONFIG_ID = 0xFF;

    public GetConfigCommand(GetConfigUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        GetConfigUpdateTask updateTask = getUpdateTask();
        List<LabelConfig> configs = updateTask.getConfigs();
        // For example, one config with id 5 writes 0x05, 0xFF, and an empty list writes 0xFF,
        // 0xFF.
        serialStream.writeByte(configs.size() >= 1 ? configs.get(0).getConfigId() : NO_CONFIG_ID);
        serialStream.writeByte(configs.size() >= 2 ? configs.get(1).getConfigId() : NO_CONFIG_ID);
    }

    @Override
    protected void readReply(FrameInputStream serialStream) throws IOException {
        GetConfigUpdateTask updateTask = getUpdateTask();

        List<LabelConfig> configs = updateTask.getConfigs();

        // A second config is named in the request, but no value for it is read from the reply.
        if (configs.size() >= 1) {
            LabelConfig config = configs.get(0);

            if (config.getType() == LabelConfig.Type.UNSIGNED_WORD_32) {
                updateTask.setConfigValue(config, serialStream.read32BitWord());
            } else if (config.getType() == LabelConfig.Type.UNSIGNED_WORD_16) {
                updateTask.setConfigValue(config, serialStream.readWord());
                // A 16-bit value fills the first two of the four reply bytes. Skipping the other
                // two leaves the stream at the end of the reply; the same holds for the byte types
                // with three skipped bytes.
                serialStream.skipBytes(2);
            } else if (config.getType() == LabelConfig.Type.SIGNED_WORD_16) {
                updateTask.setConfigValue(config, serialStream.readSignedWord());
                serialStream.skipBytes(2);
            } else if (config.getType() == LabelConfig.Type.SIGNED_BYTE) {
                updateTask.setConfigValue(config, serialStream.readSignedByte());
                serialStream.skipBytes(3);
            } else if (config.getType() == LabelConfig.Type.UNSIGNED_BYTE) {
                updateTask.setConfigValue(config, serialStream.readByte());
                serialStream.skipBytes(3);
            } else {
                // A type with no decoder, like an empty config list, falls back to discarding the
                // four bytes, so the task gets no value.
                super.readReply(serialStream);
            }

        } else {
            super.readReply(serialStream);
        }
    }
}
