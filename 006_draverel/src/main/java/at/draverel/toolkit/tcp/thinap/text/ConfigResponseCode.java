package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.ResponseCode;

/**
 * Response code of the Configuration and Config-Update answers, named as in {@link ResponseCode}.
 */
public enum ConfigResponseCode {
    SUCCESS,
    ERROR;

    /**
     * Null for an unknown text.
     */
    public static ConfigResponseCode from(String text) {
        ResponseCode code = ResponseCode.from(text);
        return code != null ? valueOf(code.name()) : null;
    }
}
