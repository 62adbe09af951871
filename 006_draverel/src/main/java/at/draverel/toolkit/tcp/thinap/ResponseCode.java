package at.draverel.toolkit.tcp.thinap;

/**
 * Response-Code values of the text packets; the per-packet codes of the text package take their
 * texts from here.
 */
public enum ResponseCode {
    SUCCESS(TextConstants.ResponseCode.SUCCESS),
    ERROR(TextConstants.ResponseCode.ERROR);

    private final String text;

    ResponseCode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Null for an unknown text.
     */
    public static ResponseCode from(String text) {
        for (ResponseCode code : values()) {
            if (code.text.equals(text)) {
                return code;
            }
        }
        return null;
    }
}
