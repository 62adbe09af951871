/*
 * Carries the ids of update tasks to remove; the web service builds it from a posted id list.
 */
package at.draverel.esl.accesspoint.request;

import java.util.Collection;
import java.util.UUID;

public class RemoveUpdateTaskRequest {

    private final Collection<UUID> taskIds;

    public RemoveUpdateTaskRequest(Collection<UUID> taskIds) {
        this.taskIds = taskIds;
    }

    public Collection<UUID> getTaskIds() {
        return taskIds;
    }
}
