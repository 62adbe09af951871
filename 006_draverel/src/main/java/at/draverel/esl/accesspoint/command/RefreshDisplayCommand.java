/*
 * Refresh display command that carries a refresh-display update task under command id 3, writes no
 * data of its own and logs as REFRESH_DISPLAY with the address.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.updatetask.RefreshDisplayUpdateTask;

public class RefreshDisplayCommand extends CommittedCommand<RefreshDisplayUpdateTask> {

	public static final int COMMAND_ID = 3;

	public RefreshDisplayCommand(final RefreshDisplayUpdateTask updateTask) {
		super(COMMAND_ID, updateTask, null);
	}

	@Override
	public String toString() {
		return String.format("REFRESH_DISPLAY %s", getAddress());
	}
}
