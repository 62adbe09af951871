/*
 * Supplies a slot queue with a task holder bound to the commit that failed internal tasks are
 * reported to.
 */
package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

public interface UpdateTaskHolderFactory<T extends UpdateTask> {

    SlotUpdateTaskHolder<T> create(InternalUpdateTaskCommit updateTaskCommit);
}
