package at.draverel.toolkit.tcp.thinap;

/**
 * Packet types of the ThinAP V2.0 protocol. The header byte is the type byte of a binary packet;
 * text packets are told apart by their message kind and type and have none (0).
 */
public enum ThinAPPacketIdentifier {
    UNKNOWN,
    REPLY((byte) 0x01),
    SYNC((byte) 0x02),
    UPDATE((byte) 0x03),
    INTRODUCTION_REQUEST,
    INTRODUCTION_RESPONSE,
    CONFIGURATION_REQUEST,
    CONFIGURATION_RESPONSE,
    CONFIG_UPDATE_REQUEST,
    CONFIG_UPDATE_RESPONSE,
    INFO,
    EXTENDED_INFO;

    private final byte header;
    private final boolean binary;

    ThinAPPacketIdentifier() {
        this.header = 0;
        this.binary = false;
    }

    ThinAPPacketIdentifier(byte header) {
        this.header = header;
        this.binary = true;
    }

    public byte header() {
        return header;
    }

    public boolean isBinary() {
        return binary;
    }

    /**
     * The binary packet type of a type byte, UNKNOWN for any other byte.
     */
    public static ThinAPPacketIdentifier from(byte header) {
        for (ThinAPPacketIdentifier identifier : values()) {
            if (identifier.binary && identifier.header == header) {
                return identifier;
            }
        }
        return UNKNOWN;
    }
}
