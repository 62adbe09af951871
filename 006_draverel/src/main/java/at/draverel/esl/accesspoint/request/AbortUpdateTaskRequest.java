/*
 * Carries the ids of update tasks to abort, as the web service hands them to the request queue.
 */
package at.draverel.esl.accesspoint.request;

import java.util.Collection;
import java.util.UUID;

public class AbortUpdateTaskRequest {

    private final Collection<UUID> taskIds;

    public AbortUpdateTaskRequest(Collection<UUID> taskIds) {
        this.taskIds = taskIds;
    }

    public Collection<UUID> getTaskIds() {
        return taskIds;
    }
}
