package at.draverel.toolkit.tcp;

import java.nio.ByteBuffer;

/**
 * A packet read from or written to a TCP channel, with the source it came from.
 */
public abstract class TCPPacket {

    private TCPSource source;

    public abstract void fillWithDataFrom(ByteBuffer inputBuffer);

    public TCPSource getSource() {
        return source;
    }

    public void setSource(TCPSource source) {
        this.source = source;
    }

    protected static short getUnsignedByte(ByteBuffer buffer) {
        return (short) (buffer.get() & 0xFF);
    }

    protected static int getUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xFFFF;
    }
}
