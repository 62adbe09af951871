package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.accesspoint.LabelFeatures;
import at.draverel.esl.updatetask.CommandUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;
import at.draverel.esl.wireless.WakeupProfile;
import at.draverel.toolkit.log.ESLLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@link UpdateTaskQueue} for an accesspoint. This is implemented as a list
 * of queues where one queue corresponds to a raster slot ID.
 *
 * @param <T>
 *            The type of update task to hold.
 */
public class UpdateTaskQueue<T extends UpdateTask, F extends UpdateTaskHolderFactory<T>> {

    /**
     * One holder per slot index, from 0 to slotCount - 1. Poll results come back through the
     * fields below, so calls must not overlap; WaitingUpdateTasks serializes them under its own
     * lock.
     */
    static ESLLogger logger = ESLLogger.getLogger(UpdateTaskQueue.class);

    private List<SlotUpdateTaskHolder<T>> slotHolderList;

    private int numberOfElements = 0;


    /**
     * Create the {@link UpdateTaskQueue}.
     *
     * @param slotCount The number of slots to manage.
     * @param taskHolderFactory Factory to create task holder objects.
     * @param updateTaskCommit Commit to write updatetasks to access points
     * management.
     */
    public UpdateTaskQueue(int slotCount, F taskHolderFactory, InternalUpdateTaskCommit updateTaskCommit) {
        super();
        this.slotHolderList = new ArrayList<SlotUpdateTaskHolder<T>>(slotCount);

        for (int slotId = 0; slotId < slotCount; slotId++) {
            // Every holder shares the same commit object.
            slotHolderList.add(slotId, taskHolderFactory.create(updateTaskCommit));
        }
    }

    /** Size of this {@link UpdateTaskQueue} */
    public int getSize() {
        return numberOfElements;
    }

    public void offer(int slotId, T updateTask, LabelFeatures labelFeatures) {
        // Only command tasks can be flagged, and only if their label supports commands on data.
        // Data tasks always pass false.
        boolean selectOnData = updateTask instanceof CommandUpdateTask && labelFeatures.isCommandsOnDataSupported();
        // @formatter:off
        if (slotHolderList.get(slotId)
                .offer(updateTask, selectOnData)) {
            // @formatter:on
            numberOfElements++;
        }
    }


    /**
     * Out-values written by the holder through setPollResults while poll runs, then read right
     * after it returns.
     */
    T returnedUpdateTask;
    int numRemovedEntries;

    public T poll(int slotId, int queueSlotId, TaskPriority priority, Address blockedAddress,
            WakeupProfile wakeupProfile) {
        // queueSlotId picks the holder. slotId is the slot being served and is passed on
        // separately, so the two can differ.
        SlotUpdateTaskHolder<T> taskHolder = slotHolderList.get(queueSlotId);
        // @formatter:off
        taskHolder.poll(slotId, priority.ordinal(), this,
                blockedAddress, wakeupProfile);
        // @formatter:on

        numberOfElements -= numRemovedEntries;

        return returnedUpdateTask;
    }


    /** Sets the results from the poll operation. */
    protected void setPollResults(T updateTask, int numRemovedEntries) {
        this.returnedUpdateTask = updateTask;
        this.numRemovedEntries = numRemovedEntries;
    }
}
