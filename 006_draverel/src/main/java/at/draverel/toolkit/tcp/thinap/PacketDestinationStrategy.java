package at.draverel.toolkit.tcp.thinap;

import at.draverel.toolkit.tcp.TCPPacket;

/**
 * Receives the decoded packets of a channel.
 */
public interface PacketDestinationStrategy {

    void accept(TCPPacket packet);
}
