package at.draverel.esl.core;

/**
 * Where an update task stands: waiting, being sent, or finished with one of the final states.
 */
public enum UpdateTaskStatus {

    WAITING, SENDING, SUCCESSFUL, ERROR, CANCELED;

    public boolean isSuccessful() {
        return this == SUCCESSFUL;
    }

    public boolean isFinished() {
        return this == SUCCESSFUL || this == ERROR || this == CANCELED;
    }
}
