package at.draverel.toolkit.tcp.thinap;

import java.nio.ByteBuffer;

/**
 * Packet of an unrecognized type. Its bytes are skipped.
 */
public class ThinAPUnknownBinaryPacket extends ThinAPPacket {

    public ThinAPUnknownBinaryPacket() {
        super(ThinAPPacketIdentifier.UNKNOWN);
    }

    /**
     * Moves only the position; ByteBuffer.position throws IllegalArgumentException past the limit.
     */
    public void consume(ByteBuffer buffer, int bytesToConsume) {
        buffer.position(buffer.position() + bytesToConsume);
    }
}
