package at.draverel.toolkit.tcp.thinap;

/**
 * Packet types of the ThinAP V2.0 protocol. The header byte is the type byte of a binary packet;
 * text packets are told apart by their message kind and type and never carry it.
 */
public enum ThinAPPacketIdentifier {
    UNKNOWN((byte) 0x00, false),
    REPLY((byte) 0x01, true),
    SYNC((byte) 0x02, true),
    UPDATE((byte) 0x03, true),
    INTRODUCTION_REQUEST((byte) 0x10, false),
    INTRODUCTION_RESPONSE((byte) 0x11, false),
    CONFIGURATION_REQUEST((byte) 0x12, false),
    CONFIGURATION_RESPONSE((byte) 0x13, false),
    CONFIG_UPDATE_REQUEST((byte) 0x14, false),
    CONFIG_UPDATE_RESPONSE((byte) 0x15, false),
    INFO((byte) 0x16, false),
    EXTENDED_INFO((byte) 0x17, false);

    private final byte header;
    private final boolean binary;

    ThinAPPacketIdentifier(byte header, boolean binary) {
        this.header = header;
        this.binary = binary;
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
