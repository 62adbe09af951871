/*
 * Confirms a reported event as an internal command. Each retry is a new instance with one retry
 * fewer, and the commit is told only the label address of a success or failure.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

import org.joda.time.DateTime;

/**
 * Confirms an event the label reported.
 */
public class EventConfirmUpdateTask extends InternalUpdateTask implements CommandUpdateTask {

    private final int eventType;

    public EventConfirmUpdateTask(Address address, int eventType) {
        // Starts with DEFAULT_RETRIES (3). Retries then go 2, 1, 0, and hasRetriesLeft is false at
        // 0.
        this(address, eventType, DEFAULT_RETRIES);
    }

    private EventConfirmUpdateTask(Address address, int eventType, int retriesLeft) {
        super(address, retriesLeft);
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    @Override
    public UpdateTask createRetry() {
        // The event type is carried into every retry.
        return new EventConfirmUpdateTask(getAddress(), eventType, getRetriesLeft() - 1);
    }

    @Override
    public void taskCommitted(InternalUpdateTaskCommit commit, DateTime now) {
        // The event type is not passed on; the commit sees only the address and time.
        commit.eventCommitted(getAddress(), now);
    }

    @Override
    public void taskFailed(InternalUpdateTaskCommit commit, DateTime now) {
        commit.eventFailed(getAddress(), now);
    }
}
