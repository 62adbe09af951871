/*
 * An internal data task that carries a label's PIN and the communication key to send it, and
 * reports the outcome back through InternalUpdateTaskCommit. Each retry is a new task with the
 * same address, PIN and key and one retry fewer. Committed and failed outcomes go to the matching
 * setKey callbacks, keyed by the label's address.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Pin;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;

import org.joda.time.DateTime;

/**
 * Sends a label its communication key, encrypted with the key derived from its PIN.
 */
public class SetKeyUpdateTask extends InternalUpdateTask implements DataUpdateTask {

    private final Pin pin;
    private final Key communicationKey;

    public SetKeyUpdateTask(Address address, Pin pin, Key communicationKey) {
        this(address, pin, communicationKey, DEFAULT_RETRIES);
    }

    /**
     * Private so that the retry count is set only by the public constructor, which starts at
     * DEFAULT_RETRIES, and by createRetry.
     */
    private SetKeyUpdateTask(Address address, Pin pin, Key communicationKey, int retriesLeft) {
        super(address, retriesLeft);
        this.pin = pin;
        this.communicationKey = communicationKey;
    }

    public Pin getPin() {
        return pin;
    }

    public Key getCommunicationKey() {
        return communicationKey;
    }

    @Override
    public UpdateTask createRetry() {
        // A task with 3 retries left yields one with 2; the PIN and key objects are passed on
        // unchanged.
        return new SetKeyUpdateTask(getAddress(), pin, communicationKey, getRetriesLeft() - 1);
    }

    @Override
    public void taskCommitted(InternalUpdateTaskCommit commit, DateTime now) {
        commit.setKeyCommitted(getAddress(), now);
    }

    @Override
    public void taskFailed(InternalUpdateTaskCommit commit, DateTime now) {
        commit.setKeyFailed(getAddress(), now);
    }
}
