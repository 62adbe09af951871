package at.draverel.toolkit.tcp.thinap;

/**
 * Kind of connection to the communication daemon, sent as Channel-Type in the introduction.
 */
public enum CommunicationChannelType {
    UNKNOWN("Unknown"),
    SLOT("Slot"),
    CONFIG_CONTROL("Config-Control");

    private final String text;

    CommunicationChannelType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * UNKNOWN for a text that names no channel type.
     */
    public static CommunicationChannelType from(String text) {
        for (CommunicationChannelType type : values()) {
            if (type.text.equals(text)) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
