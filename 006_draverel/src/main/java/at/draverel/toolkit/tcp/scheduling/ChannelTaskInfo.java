/*
 * Keeps one channel's first-in, first-out queue of TCP tasks and at most one task handed to the
 * executor. Tasks enter with queueTask, execute moves the head into progress and submits it, and
 * finished frees the slot once the same instance is reported back.
 */
package at.draverel.toolkit.tcp.scheduling;

import at.draverel.toolkit.log.ESLLogger;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;

public class ChannelTaskInfo {
    private static ESLLogger logger = ESLLogger.getLogger(ChannelTaskInfo.class);


    private final LinkedList<TCPTask> tasks;

    private final ExecutorService service;

    private TCPTask taskInProgress;

    public ChannelTaskInfo(final ExecutorService executorService) {
        this.service = executorService;
        this.tasks = new LinkedList<>();
        this.taskInProgress = null;
    }

    boolean anyTaskInProgress() {
        return taskInProgress != null;
    }

    boolean hasQueuedTasks() {
        return !tasks.isEmpty();
    }

    public long getOldestTaskTime() {
        // An empty queue returns Long.MAX_VALUE, which compares later than any real task time.
        // Otherwise this is the time of the first queued task, which follows insertion order
        // rather than the smallest time.
        return tasks.isEmpty() ? Long.MAX_VALUE : tasks.getFirst().getTaskTime();
    }

    void queueTask(final TCPTask newTask) {
        tasks.add(newTask);
    }

    void execute() {
        // removeFirst throws NoSuchElementException on an empty list, so call this only when
        // hasQueuedTasks is true.
        taskInProgress = tasks.removeFirst();

        if (taskInProgress != null) {
            service.execute(taskInProgress);
        }
    }

    void finished(final TCPTask oldTask) {
        // Compares by identity, so only the exact instance taken by execute frees the slot; any
        // other task leaves it occupied and is logged.
        if (taskInProgress == oldTask) {
            taskInProgress = null;
        } else {
            // Something un-expected happened
            logger.error("The task in progress is not the expected task. Something went very wrong!");
        }
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ChannelTaskInfo [tasks=");
        builder.append(tasks.size());
        builder.append(", taskInProgress=");
        builder.append(taskInProgress != null);
        builder.append("]");
        return builder.toString();
    }
}
