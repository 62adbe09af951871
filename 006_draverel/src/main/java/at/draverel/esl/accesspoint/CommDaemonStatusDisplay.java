package at.draverel.esl.accesspoint;

/**
 * How much of the communication daemon's state a service status shows.
 */
public enum CommDaemonStatusDisplay {
    NONE, FULL, SLOT_ONLY
}
