package at.draverel.esl.type;

/**
 * Why an update task failed. Retrying does not help for some errors, so their tasks give up at once.
 */
public enum UpdateError {

    ERROR_CODE_UNKNOWN(1, false),
    ERROR_CODE_TIMEOUT(2, false),
    ERROR_CODE_TRANSMISSION_FAILED(3, false),
    ERROR_CODE_AUTHENTICATION_FAILED(4, true),
    ERROR_CODE_UNREGISTERED(5, true),
    ERROR_CODE_ABORTED(6, true);

    private final int errorCode;
    private final boolean clearRetries;

    private UpdateError(int errorCode, boolean clearRetries) {
        this.errorCode = errorCode;
        this.clearRetries = clearRetries;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isClearRetries() {
        return clearRetries;
    }

    /**
     * ERROR_CODE_UNKNOWN for a code that is not listed.
     */
    public static UpdateError fromErrorCode(int errorCode) {
        for (UpdateError updateError : values()) {
            if (updateError.errorCode == errorCode) {
                return updateError;
            }
        }
        return ERROR_CODE_UNKNOWN;
    }
}
