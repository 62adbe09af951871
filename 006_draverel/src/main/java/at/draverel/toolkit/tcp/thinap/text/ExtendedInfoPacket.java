package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

/**
 * One-way packet of the communication daemon with its metrics history.
 */
public class ExtendedInfoPacket extends InfoPacket {

    public ExtendedInfoPacket() {
        super(ThinAPPacketIdentifier.EXTENDED_INFO);
    }
}
