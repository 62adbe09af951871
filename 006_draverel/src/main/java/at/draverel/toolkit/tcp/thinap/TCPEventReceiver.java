/*
 * A callback that is told when a TCP communication channel has disconnected.
 */
package at.draverel.toolkit.tcp.thinap;

import at.draverel.toolkit.tcp.TCPCommunicationChannel;

public interface TCPEventReceiver {

    void channelDisconnectNotice(TCPCommunicationChannel channel);
}
