package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

/**
 * Work the access point sends to one label.
 */
public interface UpdateTask {

    Address getAddress();

    TaskPriority getPriority();

    /**
     * True when the label must be registered in the roaming table for the task to be sent.
     */
    boolean isRegistrationRequired();
}
