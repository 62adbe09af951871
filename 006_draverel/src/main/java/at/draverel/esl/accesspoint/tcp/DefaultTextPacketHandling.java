/*
 * Implements TextPacketHandling by passing every raw text packet to a DefaultTextPacketLogic built
 * for the given channel type. An UNKNOWN channel type makes the constructor throw
 * IllegalArgumentException.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.text.RawTextPacket;

public class DefaultTextPacketHandling implements TextPacketHandling {

    private final DefaultTextPacketLogic packetLogic;

    public DefaultTextPacketHandling(CommunicationChannelType channelType) {
        packetLogic = new DefaultTextPacketLogic(channelType);
    }

    /**
     * This must be set before the first packet arrives, because the logic passes valid packets to
     * the strategy without a null check.
     */
    public void setPacketDestinationStrategy(PacketDestinationStrategy destinationStrategy) {
        packetLogic.set(destinationStrategy);
    }

    @Override
    public void handleTextPacket(TCPSource source, RawTextPacket packet) {
        packetLogic.handle(source, packet);
    }
}
