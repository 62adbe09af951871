/*
 * Creates a new SlotUpdateTaskHolder on each call, all sharing the command-or-data flag fixed at
 * construction. That flag decides in the holder whether a label that is receiving data may still
 * get tasks marked select-on-data.
 */
package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

public class DefaultUpdateTaskHolderFactory<T extends UpdateTask> implements UpdateTaskHolderFactory<T> {

    private final boolean commandTasks;

    /**
     * @param commandTasks true for holders of command tasks, false for data tasks.
     */
    public DefaultUpdateTaskHolderFactory(boolean commandTasks) {
        this.commandTasks = commandTasks;
    }

    @Override
    public SlotUpdateTaskHolder<T> create(InternalUpdateTaskCommit updateTaskCommit) {
        return new SlotUpdateTaskHolder<T>(updateTaskCommit, commandTasks);
    }
}
