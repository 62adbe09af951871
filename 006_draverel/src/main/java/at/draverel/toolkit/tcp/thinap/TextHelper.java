package at.draverel.toolkit.tcp.thinap;

/**
 * Writes header lines of text packets and reads hexadecimal values.
 */
public final class TextHelper {

    private TextHelper() {
    }

    public static void addHeader(StringBuffer buffer, String key, String value) {
        buffer.append(key).append(TextConstants.KEY_VALUE_SEPARATOR).append(value).append(TextConstants.NEW_LINE);
    }

    public static void addHeader(StringBuffer buffer, String key, int value) {
        addHeader(buffer, key, String.valueOf(value));
    }

    /**
     * Null when the text is no hexadecimal number.
     */
    public static Integer convertToIntFromHex(String value) {
        try {
            return Integer.valueOf(value.trim(), 16);
        } catch (NumberFormatException | NullPointerException exc) {
            return null;
        }
    }
}
