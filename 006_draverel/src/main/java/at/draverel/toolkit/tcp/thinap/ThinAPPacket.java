/*
 * Base for binary ThinAP packets. decode reads the type byte, builds the matching subclass, lets
 * it parse its body and then aligns the buffer position with the declared packet size.
 * fillWithDataFrom and setTextHeader do nothing here and isValid returns false, so subclasses
 * override them.
 */
package at.draverel.toolkit.tcp.thinap;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPPacket;

import java.nio.ByteBuffer;

public abstract class ThinAPPacket extends TCPPacket {

    private static ESLLogger logger = ESLLogger.getLogger(ThinAPPacket.class);

    private ThinAPPacketIdentifier type;

    protected ThinAPPacket(ThinAPPacketIdentifier type) {
        this.type = type;
    }

    public ThinAPPacketIdentifier getType() {
        return type;
    }

    public boolean isValid() {
        return false;
    }

    public void setTextHeader(String key, String value) {

    }

    @Override
    public void fillWithDataFrom(ByteBuffer inputBuffer) {

    }

    /**
     * bytesForPacket includes the type byte. Every switch branch assigns packet, so it is non-null
     * at the size check below.
     */
    public static ThinAPPacket decode(ByteBuffer inputBuffer, int bytesForPacket) {
        ThinAPPacket packet = null;
        final int currentPosition = inputBuffer.position();
        ThinAPPacketIdentifier type = ThinAPPacketIdentifier.from(inputBuffer.get());

        switch (type) {
            case REPLY:
                packet = new ThinAPReplyPacket();
                packet.fillWithDataFrom(inputBuffer);
                break;
            case SYNC:
                packet = new ThinAPSyncPacket();
                packet.fillWithDataFrom(inputBuffer);
                break;
            case UPDATE:
                packet = new ThinAPUpdatePacket();
                packet.fillWithDataFrom(inputBuffer);
                break;
            default:
                // The type byte was already read, so one less than bytesForPacket is skipped.
                packet = new ThinAPUnknownBinaryPacket();
                ((ThinAPUnknownBinaryPacket)packet).consume(inputBuffer, bytesForPacket - 1);
                logger.info("Got unrecognized packet.");
                break;
        }

        // make sure we consume all the data related to this packet, should log an error and just move to the next packet
        int diff = bytesForPacket - (inputBuffer.position() - currentPosition);
        // Example: bytesForPacket 10 and a subclass that reads 7 body bytes advance the position
        // by 8, so diff is 2 and those 2 bytes are skipped. A negative diff is only logged, and
        // the position stays where parsing left it.
        if (diff != 0) {
            logger.error("Did not handle all packet data for = %s, diff = %d", packet.type.name(), diff);
            if (diff > 0) {
                inputBuffer.position(inputBuffer.position() + diff);
            }
        }

        return packet;
    }
}
