package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.accesspoint.LabelFeatures;
import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.updatetask.CommandUpdateTask;
import at.draverel.esl.updatetask.DataUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;
import at.draverel.esl.wireless.WakeupProfile;
import at.draverel.toolkit.log.ESLLogger;

/**
 * Manages all waiting updateTasks of an AccessPoint by holding them in a
 * queue.
 */
public class WaitingUpdateTasks {

    /**
     * Both queues get the same slotCount. The query methods index queues up to 1023, so slotCount
     * must be at least 1024 or get() throws.
     */
    static ESLLogger logger = ESLLogger.getLogger(WaitingUpdateTasks.class);

    private final UpdateTaskQueue<DataUpdateTask, UpdateTaskHolderFactory<DataUpdateTask>> dataUpdateTasks;
    private final UpdateTaskQueue<CommandUpdateTask, UpdateTaskHolderFactory<CommandUpdateTask>> commandUpdateTasks;


    /**
     * Create a new {@link WaitingUpdateTasks} for AccessPointSettings.
     *
     * @param slotCount The number of slots to manage.
     * @param updateTaskCommit Commit to write updatetasks to access points
     * management.
     */
    public WaitingUpdateTasks(int slotCount, InternalUpdateTaskCommit updateTaskCommit) {
        // The factory flag is false for data tasks and true for command tasks.
        dataUpdateTasks = new UpdateTaskQueue<DataUpdateTask, UpdateTaskHolderFactory<DataUpdateTask>>(slotCount,
                new DefaultUpdateTaskHolderFactory<DataUpdateTask>(false), updateTaskCommit);
        commandUpdateTasks = new UpdateTaskQueue<CommandUpdateTask, UpdateTaskHolderFactory<CommandUpdateTask>>(
                slotCount, new DefaultUpdateTaskHolderFactory<CommandUpdateTask>(true), updateTaskCommit);
    }

    /**
     * Adds an {@link UpdateTask} to the {@link WaitingUpdateTasks} at the given slot
     *
     * @param slotId
     *            The corresponding slot
     * @param updateTask
     *            The tasks that will be added
     * @param labelFeatures The features supported by the label on the update
     * task.
     */
    public synchronized void addUpdateTask(int slotId, UpdateTask updateTask, LabelFeatures labelFeatures) {
        // Data is checked first. Any other UpdateTask subtype is rejected with AssertionError and
        // nothing is queued.
        if (updateTask instanceof DataUpdateTask) {
            DataUpdateTask dataUpdateTask = (DataUpdateTask) updateTask;
            dataUpdateTasks.offer(slotId, dataUpdateTask, labelFeatures);
        } else if (updateTask instanceof CommandUpdateTask) {
            CommandUpdateTask commandUpdateTask = (CommandUpdateTask) updateTask;
            commandUpdateTasks.offer(slotId, commandUpdateTask, labelFeatures);
        } else {
            throw new AssertionError();
        }
    }

    /**
     * Removes and returns the next available {@link DataUpdateTask} in the
     * {@link WaitingUpdateTasks} for the given slot. The 16 queues assigned to
     * the slot (every 64th queue starting at the slot ID, modulo 1024) are
     * polled in a round robin fashion.
     *
     * @param slotId
     *            The corresponding slot
     * @param priority The priority to poll for.
     * @return The next available {@link DataUpdateTask} in the
     *         {@link WaitingUpdateTasks}
     */
    public synchronized DataUpdateTask queryDataUpdateTask(SlotId slotId, TaskPriority priority,
            WakeupProfile wakeupProfile) {
        // Data polls always pass a null blocked address.
        DataUpdateTask updateTask = null;

        // roundrobin fashion between the 16 queues
        for (int slotDivider = 0; slotDivider < 16; slotDivider++) {
            // Example: slot 5 tries queues 5, 69, 133, ... 965 (5 + 64 * 15). The order is fixed
            // and starts at the slot's own queue. The first non-null result ends the search, and
            // null is returned when all 16 are empty.
            int queueSlotId = (slotId.getId() + (64 * slotDivider)) % SlotId.SLOT_COUNT;
            // This must stay inside the synchronized method because UpdateTaskQueue.poll returns
            // its result through shared instance fields.
            updateTask = this.dataUpdateTasks.poll(slotId.getId(), queueSlotId, priority, null, wakeupProfile);

            if (updateTask != null) {
                break;
            }
        }

        return updateTask;
    }


    /**
     * Removes and returns the next available {@link CommandUpdateTask} in the
     * {@link WaitingUpdateTasks} for the given slot. The 4 queues assigned to
     * the slot (every 256th queue starting at the slot ID, modulo 1024) are
     * polled in a round robin fashion.
     *
     * @param slotId
     *            The corresponding slot
     * @param priority The priority to poll for.
     * @param blockedLabelAddress The address of an entity that a command should be
     * returned for, even if its execution of another product would normally
     * block it.
     * @return The next available {@link CommandUpdateTask} in the
     *         {@link WaitingUpdateTasks}.
     */
    public synchronized CommandUpdateTask queryCommandUpdateTask(SlotId slotId, TaskPriority priority,
            Address blockedLabelAddress, WakeupProfile wakeupProfile) {

        CommandUpdateTask updateTask = null;

        // roundrobin fashion between the 4 queues
        for (int slotDivider = 0; slotDivider < 4; slotDivider++) {
            // Example: slot 5 tries queues 5, 261, 517 and 773. The first non-null result wins,
            // otherwise null is returned.
            int queueSlotId = (slotId.getId() + (256 * slotDivider)) % SlotId.SLOT_COUNT;
            updateTask = this.commandUpdateTasks.poll(slotId.getId(), queueSlotId, priority, blockedLabelAddress,
                    wakeupProfile);

            if (updateTask != null) {
                break;
            }
        }

        return updateTask;
    }

    /**
     * Returns the number of waiting {@link DataUpdateTask} in this
     * {@link WaitingUpdateTasks}.
     */
    public synchronized int getDataUpdateTaskCount() {
        return this.dataUpdateTasks.getSize();
    }

    /**
     * Returns the number of waiting {@link CommandUpdateTask} in this
     * {@link WaitingUpdateTasks}.
     */
    public synchronized int getCommandUpdateTaskCount() {
        return this.commandUpdateTasks.getSize();
    }

    /**
     * Returns the number of waiting {@link UpdateTask}s (both
     * {@link DataUpdateTask} and {@link CommandUpdateTask}) in this
     * {@link WaitingUpdateTasks}.
     */
    public synchronized int getUpdateTaskCount() {
        // Both getters take the same monitor again, which is reentrant, so the sum is consistent.
        return this.getDataUpdateTaskCount() + this.getCommandUpdateTaskCount();
    }

}
