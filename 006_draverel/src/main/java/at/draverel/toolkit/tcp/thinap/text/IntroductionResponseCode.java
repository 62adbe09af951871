package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.ResponseCode;

/**
 * Response code of the Introduction answer, named as in {@link ResponseCode}.
 */
public enum IntroductionResponseCode {
    SUCCESS,
    ERROR;

    public String getText() {
        return ResponseCode.valueOf(name()).getText();
    }

    /**
     * Null for an unknown text.
     */
    public static IntroductionResponseCode from(String text) {
        ResponseCode code = ResponseCode.from(text);
        return code != null ? valueOf(code.name()) : null;
    }
}
