/*
 * Base of tasks received from the server. Identity, priority and creation time are fixed at
 * construction. Status, error, statistic and status time are volatile fields that start as WAITING
 * with the status time at creation. changeStatus sets all four under the object lock. getResults
 * gives an empty map unless a subclass collects label values.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.core.TransmissionStatistic;
import at.draverel.esl.core.UpdateTaskStatus;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.wireless.Address;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A task the server gave the access point. It keeps its status, error and statistic for the server
 * to read.
 */
public abstract class ExternalUpdateTask implements UpdateTask {

    private final UUID taskId;
    private final Address address;
    private final TaskPriority priority;
    /**
     * The timestamp is taken when the task object is built.
     */
    private final DateTime creationTime = DateTime.now();

    private volatile UpdateTaskStatus status = UpdateTaskStatus.WAITING;
    private volatile UpdateError updateError;
    private volatile TransmissionStatistic transmissionStatistic;
    /**
     * Until the first status change, the status time equals the creation time.
     */
    private volatile DateTime statusTime = creationTime;

    protected ExternalUpdateTask(UUID taskId, Address address, TaskPriority priority) {
        this.taskId = taskId;
        this.address = address;
        this.priority = priority;
    }

    public UUID getTaskId() {
        return taskId;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    @Override
    public TaskPriority getPriority() {
        return priority;
    }

    @Override
    public boolean isRegistrationRequired() {
        // External tasks always need the label to be registered.
        return true;
    }

    public UpdateTaskStatus getStatus() {
        return status;
    }

    public UpdateError getUpdateError() {
        return updateError;
    }

    public TransmissionStatistic getTransmissionStatistic() {
        return transmissionStatistic;
    }

    public DateTime getCreationTime() {
        return creationTime;
    }

    public DateTime getStatusTime() {
        return statusTime;
    }

    public boolean isWaiting() {
        return status == UpdateTaskStatus.WAITING;
    }

    public boolean isFinished() {
        return status.isFinished();
    }

    public boolean isCanceled() {
        return status == UpdateTaskStatus.CANCELED;
    }

    public void changeStatus(UpdateTaskStatus status, UpdateError updateError) {
        // This two-argument form clears any earlier transmission statistic to null.
        changeStatus(status, updateError, null);
    }

    public synchronized void changeStatus(UpdateTaskStatus status, UpdateError updateError, TransmissionStatistic transmissionStatistic) {
        this.status = status;
        this.updateError = updateError;
        this.transmissionStatistic = transmissionStatistic;
        // The status time is restamped on every call, even when the status stays the same.
        this.statusTime = DateTime.now();
    }

    /**
     * Values the label sent back (sensor, counter or config values), by name.
     */
    public Map<String, String> getResults() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        // The string reads, for example, "RebootUpdateTask <taskId> to <address> (WAITING)".
        return String.format("%s %s to %s (%s)", getClass().getSimpleName(), taskId, address, status);
    }
}
