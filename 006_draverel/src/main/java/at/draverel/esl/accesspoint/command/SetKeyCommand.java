/*
 * Set key command sent as committed data under header 0x61. Its payload is the byte form of the
 * update task's communication key, passed along with a false flag and the wireless configuration.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.updatetask.SetKeyUpdateTask;

import java.util.UUID;

public class SetKeyCommand extends CommittedDataCommand<SetKeyUpdateTask> {

	public static final int SET_KEY = 0x61;

	public SetKeyCommand(final UUID uuid, final SetKeyUpdateTask updateTask, final Key key, final WirelessConfiguration wirelessConfiguration) {
		super(uuid, SET_KEY, updateTask, key, updateTask.getCommunicationKey().toBytes(), false, wirelessConfiguration);
	}
}
