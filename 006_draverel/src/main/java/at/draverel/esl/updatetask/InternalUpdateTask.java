package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

import org.joda.time.DateTime;

/**
 * A task the access point makes itself (join, ping, event confirm, set key). It has no status of
 * its own: the outcome goes to the commit, and a failed try is retried while retries are left.
 */
public abstract class InternalUpdateTask implements UpdateTask {

    protected static final int DEFAULT_RETRIES = 3;

    private final Address address;

    private final int retriesLeft;

    protected InternalUpdateTask(Address address, int retriesLeft) {
        this.address = address;
        this.retriesLeft = retriesLeft;
    }

    @Override
    public Address getAddress() {
        return address;
    }

    /**
     * Internal tasks keep the protocol running, so they go before the server's tasks.
     */
    @Override
    public TaskPriority getPriority() {
        return TaskPriority.HIGH;
    }

    @Override
    public boolean isRegistrationRequired() {
        return true;
    }

    public boolean hasRetriesLeft() {
        return retriesLeft > 0;
    }

    public int getRetriesLeft() {
        return retriesLeft;
    }

    /**
     * The same task with one retry less.
     */
    public abstract UpdateTask createRetry();

    public abstract void taskCommitted(InternalUpdateTaskCommit commit, DateTime now);

    public abstract void taskFailed(InternalUpdateTaskCommit commit, DateTime now);

    @Override
    public String toString() {
        return String.format("%s to %s (retries left %d)", getClass().getSimpleName(), address, retriesLeft);
    }
}
