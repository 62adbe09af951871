/*
 * Tracks external update tasks from the listener callbacks and answers queries about them. The
 * callbacks write a concurrent map keyed by task id. Additions and changes both store the latest
 * object, and removals drop it, whatever the task's state. Queries work on a copy sorted by
 * creation time and filter it for finished or timed-out tasks. The serializer turns lists or a
 * single task into XML and also parses task lists, which are not added to the map.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.UpdateTaskListener;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.xml.UpdateTaskXMLSerializer;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * The external update tasks of the access point from the moment they are added until they are
 * removed, with their current state.
 */
public class AccessPointUpdateTasksListener implements UpdateTaskListener {

    /**
     * Holds the last reported object per task id, in a concurrent map so callbacks and queries can
     * overlap.
     */
    private final Map<UUID, ExternalUpdateTask> updateTasks = new ConcurrentHashMap<>();

    private final UpdateTaskXMLSerializer serializer;

    public AccessPointUpdateTasksListener() throws InitializationException {
        this.serializer = new UpdateTaskXMLSerializer();
    }

    @Override
    public void updateTaskAdded(UpdateTask updateTask) {
        // Other update task kinds are ignored.
        if (updateTask instanceof ExternalUpdateTask) {
            ExternalUpdateTask externalUpdateTask = (ExternalUpdateTask) updateTask;
            // Replaces any older object with the same id.
            updateTasks.put(externalUpdateTask.getTaskId(), externalUpdateTask);
        }
    }

    @Override
    public void updateTaskChanged(UpdateTask updateTask) {
        // A change for an id not seen before adds it.
        updateTaskAdded(updateTask);
    }

    @Override
    public void updateTaskRemoved(UpdateTask updateTask) {
        if (updateTask instanceof ExternalUpdateTask) {
            updateTasks.remove(((ExternalUpdateTask) updateTask).getTaskId());
        }
    }

    /**
     * One entry per id, null for an id that is not known.
     */
    public List<ExternalUpdateTask> getUpdateTasks(Collection<UUID> taskIds) {
        // Output follows the order of taskIds. Example: ids [a, x, a] with x unknown give [task a,
        // null, task a].
        List<ExternalUpdateTask> result = new ArrayList<>(taskIds.size());
        for (UUID taskId : taskIds) {
            result.add(updateTasks.get(taskId));
        }
        return result;
    }

    public List<ExternalUpdateTask> getAllUpdateTasks() {
        // Sorts a copy, so the map itself is never reordered.
        List<ExternalUpdateTask> result = new ArrayList<>(updateTasks.values());
        result.sort((first, second) -> first.getCreationTime().compareTo(second.getCreationTime()));
        return result;
    }

    /**
     * Unfinished tasks created more than validTimeInMinutes before now.
     */
    public List<ExternalUpdateTask> getTimedOutUpdateTasks(DateTime now, int validTimeInMinutes) {
        // Example: now 12:30 and 10 minutes give oldest 12:20. An unfinished task created at 12:19
        // is returned, one created at exactly 12:20 is not, because isBefore is strict.
        DateTime oldest = now.minusMinutes(validTimeInMinutes);
        List<ExternalUpdateTask> result = new ArrayList<>();
        for (ExternalUpdateTask updateTask : getAllUpdateTasks()) {
            if (!updateTask.isFinished() && updateTask.getCreationTime().isBefore(oldest)) {
                result.add(updateTask);
            }
        }
        return result;
    }

    public Document getAllUpdateTasksDocument() {
        return serializer.toXML(getAllUpdateTasks());
    }

    public Document getFinishedUpdateTasksDocument() {
        // Filtered from the sorted list, so the finished tasks stay oldest first.
        List<ExternalUpdateTask> finished = new ArrayList<>();
        for (ExternalUpdateTask updateTask : getAllUpdateTasks()) {
            if (updateTask.isFinished()) {
                finished.add(updateTask);
            }
        }
        return serializer.toXML(finished);
    }

    /**
     * Null for an unknown task.
     */
    public Document getUpdateTaskDocument(UUID taskId) {
        ExternalUpdateTask updateTask = updateTasks.get(taskId);
        return updateTask != null ? serializer.toXML(updateTask) : null;
    }

    public List<ExternalUpdateTask> parseUpdateTasks(InputStream inputStream) throws SerializeException {
        // Only parses; the tasks are not added to the map.
        return serializer.parseUpdateTasks(inputStream);
    }
}
