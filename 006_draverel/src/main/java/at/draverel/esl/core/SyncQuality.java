package at.draverel.esl.core;

/**
 * How well a label keeps in step with the access point's sync signal.
 */
public enum SyncQuality {
    EXCELLENT, GOOD, FAIR, POOR, UNKNOWN
}
