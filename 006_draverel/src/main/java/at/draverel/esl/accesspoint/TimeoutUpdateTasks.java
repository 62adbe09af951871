/*
 * Each run fetches the update tasks the data listener reports as timed out and queues one abort
 * request for the tasks not asked about before. It then forgets ids that are no longer reported.
 * As a result, a task is aborted once for each stretch in which it stays reported as timed out.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.request.AbortUpdateTaskRequest;
import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.toolkit.log.ESLLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

/**
 * Asks the access point to abort update tasks that are not finished an hour after they were added.
 */
public class TimeoutUpdateTasks implements ESLProcessingTask {

    public static final int UPDATE_TASK_VALID_TIME_IN_MINUTES = 60;

    private static final ESLLogger logger = ESLLogger.getLogger(TimeoutUpdateTasks.class);

    private final AccessPointDataListener dataListener;
    private final RequestQueue requestQueue;
    private final Set<UUID> abortRequested = ConcurrentHashMap.newKeySet();

    public TimeoutUpdateTasks(AccessPointDataListener dataListener, RequestQueue requestQueue) {
        this.dataListener = dataListener;
        this.requestQueue = requestQueue;
    }

    @Override
    public void run() throws Exception {
        List<UUID> taskIds = new ArrayList<>();
        Set<UUID> timedOutIds = new HashSet<>();
        for (ExternalUpdateTask updateTask : dataListener.getTimedOutUpdateTasks(DateTime.now(), UPDATE_TASK_VALID_TIME_IN_MINUTES)) {
            timedOutIds.add(updateTask.getTaskId());
            // Set.add returns false for an id already requested, so a task still reported on later
            // runs is not queued again.
            if (abortRequested.add(updateTask.getTaskId())) {
                taskIds.add(updateTask.getTaskId());
            }
        }
        // Dropping ids that are no longer reported keeps the set to the current timed-out tasks,
        // and lets a task that is reported again later be aborted once more.
        abortRequested.retainAll(timedOutIds);
        if (!taskIds.isEmpty()) {
            logger.info("Aborting %d timed out update tasks", taskIds.size());
            requestQueue.addRequest(new AbortUpdateTaskRequest(taskIds));
        }
    }
}
