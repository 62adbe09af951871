/*
 * Set config command, id 5, whose two data bytes are the id and the value of the task's first
 * config.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.LabelConfig;
import at.draverel.esl.updatetask.SetConfigUpdateTask;

import java.io.IOException;
import java.util.List;

public class SetConfigCommand extends CommittedCommand<SetConfigUpdateTask> {

	public static final int COMMAND_ID = 5;
	private static final int NO_CONFIG_ID = 0xFF;

	public SetConfigCommand(final SetConfigUpdateTask updateTask) {
		super(COMMAND_ID, updateTask, null);
	}

	@Override
	protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
		SetConfigUpdateTask updateTask = getUpdateTask();
		List<LabelConfig> configs = updateTask.getConfigs();
		// Only the first config is sent and any others in the list are left out; an empty list
		// still writes two bytes, 0xFF then 0x00, to match the two-byte data size used by
		// TransmissionCommand.
		if (!configs.isEmpty()) {
			LabelConfig labelConfig = configs.get(0);
			int configId = labelConfig.getConfigId();
			int value = updateTask.getConfigValue(labelConfig);
			serialStream.writeByte(configId);
			serialStream.writeByte(value);
		} else {
			serialStream.writeByte(NO_CONFIG_ID);
			serialStream.writeByte(0x00);
		}
	}
}
