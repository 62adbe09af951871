/*
 * Reads the destination once per packet into a local variable, so a concurrent
 * setPacketDestinationStrategy cannot switch it in the middle of a call.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;

/**
 * Passes each decoded binary packet, with its source, to the destination; packets of an unknown
 * type are dropped.
 */
public class DefaultBinaryPacketHandling implements BinaryPacketHandling {

    private static final ESLLogger logger = ESLLogger.getLogger(DefaultBinaryPacketHandling.class);

    private volatile PacketDestinationStrategy destinationStrategy;

    public void setPacketDestinationStrategy(PacketDestinationStrategy destinationStrategy) {
        this.destinationStrategy = destinationStrategy;
    }

    @Override
    public void handlePacket(TCPSource source, ThinAPPacket packet) {
        PacketDestinationStrategy destination = destinationStrategy;
        // Packets that are not binary return without a log entry, even when no destination is set.
        if (!packet.getType().isBinary()) {
            return;
        }
        if (destination == null) {
            logger.warn("No destination for binary packet %s, dropped.", packet.getType());
            return;
        }
        // The source is attached before the hand-off, so the destination knows which connection
        // the packet came from.
        packet.setSource(source);
        destination.accept(packet);
    }
}
