/*
 * Parses an update packet holding a single short channel, read in the buffer's byte order. The
 * channel stays -1 until fillWithDataFrom runs, and toBytes yields an empty array.
 */
package at.draverel.toolkit.tcp.thinap;

import at.draverel.toolkit.log.ESLLogger;

import java.nio.ByteBuffer;

public class ThinAPUpdatePacket extends ThinAPPacket {

    static ESLLogger logger = ESLLogger.getLogger(ThinAPUpdatePacket.class);

    private short channel = -1;

    protected ThinAPUpdatePacket() {
        super(ThinAPPacketIdentifier.UPDATE);
    }

    @Override
    public void fillWithDataFrom(ByteBuffer inputBuffer) {
        channel = inputBuffer.getShort();
    }

    public short getChannel() {
        return channel;
    }

    public byte[] toBytes() {
        return new byte[0];
    }
}
