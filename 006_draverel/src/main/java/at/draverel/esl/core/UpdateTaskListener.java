/*
 * Callback interface told when an update task is added, changed or removed, receiving that task
 * each time.
 */
package at.draverel.esl.core;

import at.draverel.esl.updatetask.UpdateTask;

public interface UpdateTaskListener {

    void updateTaskAdded(UpdateTask updateTask);

    void updateTaskChanged(UpdateTask updateTask);

    void updateTaskRemoved(UpdateTask updateTask);
}
