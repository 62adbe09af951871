/*
 * Maps the first line of a text packet to its kind and back. toString gives the wire text, so
 * appending a kind to a buffer writes that text directly.
 */
package at.draverel.toolkit.tcp.thinap.text;

/**
 * First line of a text packet.
 */
public enum ThinAPTextPacketKind {
    REQUEST("REQUEST"),
    RESPONSE("RESPONSE"),
    ONE_WAY("ONE-WAY"),
    UNKNOWN("UNKNOWN");

    private final String text;

    ThinAPTextPacketKind(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    /**
     * UNKNOWN for a line that names no kind.
     */
    public static ThinAPTextPacketKind from(String text) {
        for (ThinAPTextPacketKind kind : values()) {
            // The line is trimmed first, so " RESPONSE\r" matches RESPONSE, while null matches
            // nothing and gives UNKNOWN.
            if (kind.text.equals(text == null ? null : text.trim())) {
                return kind;
            }
        }
        return UNKNOWN;
    }
}
