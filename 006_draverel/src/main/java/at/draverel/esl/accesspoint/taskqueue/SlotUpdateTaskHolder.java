package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.updatetask.InternalUpdateTask;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;
import at.draverel.esl.wireless.WakeupProfile;
import at.draverel.toolkit.log.ESLLogger;

import java.util.Iterator;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * The waiting tasks of one slot queue, oldest first. A poll hands out the oldest task of the asked
 * priority whose label is awake in the served slot. While a label receives a data transmission
 * (the blocked address), only command tasks that may go out during data reach it. Internal tasks
 * left waiting too long (their label no longer wakes up here) are dropped as failed, so their
 * pending state ends.
 */
public class SlotUpdateTaskHolder<T extends UpdateTask> {

    private static final ESLLogger logger = ESLLogger.getLogger(SlotUpdateTaskHolder.class);

    private static final int INTERNAL_TASK_LIFETIME_IN_MINUTES = 30;

    private final InternalUpdateTaskCommit updateTaskCommit;

    private final boolean commandTasks;

    private final LinkedList<Entry<T>> entries = new LinkedList<>();

    public SlotUpdateTaskHolder(InternalUpdateTaskCommit updateTaskCommit, boolean commandTasks) {
        this.updateTaskCommit = updateTaskCommit;
        this.commandTasks = commandTasks;
    }

    public boolean offer(T updateTask, boolean selectOnData) {
        return entries.add(new Entry<T>(updateTask, selectOnData, DateTime.now()));
    }

    public void poll(int slotId, int priorityOrdinal, UpdateTaskQueue<T, ?> queue, Address blockedAddress, WakeupProfile wakeupProfile) {
        DateTime now = DateTime.now();
        int removed = 0;
        T result = null;
        for (Iterator<Entry<T>> iterator = entries.iterator(); iterator.hasNext();) {
            Entry<T> entry = iterator.next();
            if (entry.updateTask instanceof InternalUpdateTask
                    && Minutes.minutesBetween(entry.queuedAt, now).getMinutes() >= INTERNAL_TASK_LIFETIME_IN_MINUTES) {
                iterator.remove();
                removed++;
                logger.info("Dropping %s, waited %d minutes", entry.updateTask, INTERNAL_TASK_LIFETIME_IN_MINUTES);
                ((InternalUpdateTask) entry.updateTask).taskFailed(updateTaskCommit, now);
                continue;
            }
            if (result == null && entry.updateTask.getPriority().ordinal() == priorityOrdinal && isSelectable(entry, slotId, blockedAddress, wakeupProfile)) {
                iterator.remove();
                removed++;
                result = entry.updateTask;
            }
        }
        queue.setPollResults(result, removed);
    }

    private boolean isSelectable(Entry<T> entry, int slotId, Address blockedAddress, WakeupProfile wakeupProfile) {
        Address address = entry.updateTask.getAddress();
        if (!wakeupProfile.isAwake(address, slotId)) {
            return false;
        }
        return !address.equals(blockedAddress) || (commandTasks && entry.selectOnData);
    }

    private static class Entry<T> {

        private final T updateTask;
        private final boolean selectOnData;
        private final DateTime queuedAt;

        Entry(T updateTask, boolean selectOnData, DateTime queuedAt) {
            this.updateTask = updateTask;
            this.selectOnData = selectOnData;
            this.queuedAt = queuedAt;
        }
    }
}
