/*
 * Receives each decoded ThinAP packet together with the TCP source it arrived on.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;

public interface BinaryPacketHandling {

    void handlePacket(TCPSource source, ThinAPPacket packet);
}
