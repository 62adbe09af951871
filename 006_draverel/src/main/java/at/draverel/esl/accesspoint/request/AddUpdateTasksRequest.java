/*
 * Carries the parsed update tasks that the web service queues for the access point. The collection
 * is held as given, not copied.
 */
package at.draverel.esl.accesspoint.request;

import at.draverel.esl.updatetask.ExternalUpdateTask;

import java.util.Collection;

public class AddUpdateTasksRequest {

    private final Collection<? extends ExternalUpdateTask> updateTasks;

    public AddUpdateTasksRequest(Collection<? extends ExternalUpdateTask> updateTasks) {
        this.updateTasks = updateTasks;
    }

    public Collection<? extends ExternalUpdateTask> getUpdateTasks() {
        return updateTasks;
    }
}
