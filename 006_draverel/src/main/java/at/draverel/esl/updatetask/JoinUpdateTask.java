/*
 * Answers a label's join request with accept, carrying the channels to use, or with reject. As an
 * internal task it retries with one retry fewer each time and reports the outcome to the commit.
 * Unlike other tasks, it does not require the label to be registered.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

import java.util.Set;

import org.joda.time.DateTime;

/**
 * Answers a label's join request with accept (and the channels to use) or reject.
 */
public class JoinUpdateTask extends InternalUpdateTask implements CommandUpdateTask {

    private final boolean accept;
    private final Set<WirelessChannel> channels;
    private final DateTime requestTime;

    /**
     * Retries start at DEFAULT_RETRIES, which is 3.
     */
    public JoinUpdateTask(Address address, boolean accept, Set<WirelessChannel> channels, DateTime requestTime) {
        this(address, accept, channels, requestTime, DEFAULT_RETRIES);
    }

    private JoinUpdateTask(Address address, boolean accept, Set<WirelessChannel> channels, DateTime requestTime, int retriesLeft) {
        super(address, retriesLeft);
        this.accept = accept;
        this.channels = channels;
        this.requestTime = requestTime;
    }

    public boolean isAccept() {
        return accept;
    }

    public Set<WirelessChannel> getChannels() {
        return channels;
    }

    /**
     * Unregistered labels get their reject, so the roaming table does not hold joins back.
     */
    @Override
    public boolean isRegistrationRequired() {
        // Every other task shown returns true here.
        return false;
    }

    @Override
    public UpdateTask createRetry() {
        // The accept decision, channels and request time carry into each retry, so a retried
        // answer matches the first one.
        return new JoinUpdateTask(getAddress(), accept, channels, requestTime, getRetriesLeft() - 1);
    }

    @Override
    public void taskCommitted(InternalUpdateTaskCommit commit, DateTime now) {
        // Passing accept lets the commit tell a delivered acceptance from a delivered rejection.
        commit.joinCommitted(getAddress(), now, accept);
    }

    @Override
    public void taskFailed(InternalUpdateTaskCommit commit, DateTime now) {
        // On failure only the address and time are passed, with no accept flag.
        commit.joinFailed(getAddress(), now);
    }
}
