package at.draverel.esl.admin.platform;

/**
 * State of a backend task. QUEUED and RUNNING are set while the platform has not finished it;
 * TIMEOUT is reported when a caller stopped waiting for it.
 */
public enum BackendTaskStatus {
    QUEUED, RUNNING, FINISHED, FAILED, TIMEOUT;

    public boolean isPending() {
        return this == QUEUED || this == RUNNING;
    }
}
