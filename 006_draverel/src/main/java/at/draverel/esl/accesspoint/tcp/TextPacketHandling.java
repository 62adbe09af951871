/*
 * Callback for a raw text packet received from a TCP source.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.text.RawTextPacket;

public interface TextPacketHandling {

    void handleTextPacket(TCPSource source, RawTextPacket packet);
}
