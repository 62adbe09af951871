package at.draverel.esl.core;

/**
 * Where a label's join request stands.
 */
public enum JoinStatus {
    DISCOVERED, ACCEPTED, REJECTED, FAILED, REJOINED
}
