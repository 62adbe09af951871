package at.draverel.esl.type;

/**
 * Why an update task failed. Retrying does not help for some errors, so their tasks give up at once.
 */
public enum UpdateError {

    ERROR_CODE_UNKNOWN(false),
    ERROR_CODE_TIMEOUT(false),
    ERROR_CODE_TRANSMISSION_FAILED(false),
    ERROR_CODE_AUTHENTICATION_FAILED(true),
    ERROR_CODE_UNREGISTERED(true),
    ERROR_CODE_ABORTED(true);

    private final boolean clearRetries;

    private UpdateError(boolean clearRetries) {
        this.clearRetries = clearRetries;
    }

    public boolean isClearRetries() {
        return clearRetries;
    }
}
