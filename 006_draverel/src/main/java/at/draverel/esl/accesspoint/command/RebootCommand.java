/*
 * Reboot command that carries a reboot update task under command id 0x0F and overrides nothing
 * from its superclass.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.updatetask.RebootUpdateTask;

/**
 * Implementation for the reboot command.
 */
public class RebootCommand extends CommittedCommand<RebootUpdateTask> {

    public static final int COMMAND_ID = 0x0F;

    public RebootCommand(final RebootUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

}
