package at.draverel.esl.core;

/**
 * The battery state a label reports.
 */
public enum PowerStatus {
    GOOD, LOW, CRITICAL, UNKNOWN
}
