package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.TextConstants;

public enum IntroductionResponseCode {
    SUCCESS(TextConstants.ResponseCode.SUCCESS),
    ERROR(TextConstants.ResponseCode.ERROR);

    private final String text;

    IntroductionResponseCode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Null for an unknown text.
     */
    public static IntroductionResponseCode from(String text) {
        for (IntroductionResponseCode code : values()) {
            if (code.text.equals(text)) {
                return code;
            }
        }
        return null;
    }
}
