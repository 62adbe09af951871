package at.draverel.esl.core;

/**
 * The state of the last update sent to a label.
 */
public enum Status {
    NONE, PENDING, SUCCESSFUL, FAILED
}
