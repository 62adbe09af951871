/*
 * Ping command for an internal ping update task, built with command id 1, that logs as PING
 * followed by its address.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.updatetask.InternalPingUpdateTask;

public class PingCommand extends AbstractPingCommand<InternalPingUpdateTask> {

	public static final int COMMAND_ID = 1;

	public PingCommand(final InternalPingUpdateTask updateTask) {
		super(COMMAND_ID, updateTask, null);
	}

	@Override
	public String toString() {
		return String.format("PING %s", getAddress());
	}
}
