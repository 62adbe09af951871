package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

import org.joda.time.DateTime;

/**
 * Asks a label that has not been heard of for a while for a ping.
 */
public class InternalPingUpdateTask extends InternalUpdateTask implements CommandUpdateTask {

    public InternalPingUpdateTask(Address address) {
        this(address, DEFAULT_RETRIES);
    }

    private InternalPingUpdateTask(Address address, int retriesLeft) {
        super(address, retriesLeft);
    }

    @Override
    public UpdateTask createRetry() {
        return new InternalPingUpdateTask(getAddress(), getRetriesLeft() - 1);
    }

    /**
     * The ping in the reply is processed together with the reply, which also ends the pending
     * ping; nothing is left to commit.
     */
    @Override
    public void taskCommitted(InternalUpdateTaskCommit commit, DateTime now) {
    }

    @Override
    public void taskFailed(InternalUpdateTaskCommit commit, DateTime now) {
        commit.pingFailed(getAddress(), now);
    }
}
