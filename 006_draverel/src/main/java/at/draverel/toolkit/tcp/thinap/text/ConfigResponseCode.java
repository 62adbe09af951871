package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.TextConstants;

public enum ConfigResponseCode {
    SUCCESS(TextConstants.ResponseCode.SUCCESS),
    ERROR(TextConstants.ResponseCode.ERROR);

    private final String text;

    ConfigResponseCode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Null for an unknown text.
     */
    public static ConfigResponseCode from(String text) {
        for (ConfigResponseCode code : values()) {
            if (code.text.equals(text)) {
                return code;
            }
        }
        return null;
    }
}
