/*
 * An immutable pair of an access point id and the wireless channel it sends on; RoamingTable holds
 * a collection of these as its channel table.
 */
package at.draverel.esl.wireless;

import at.draverel.esl.core.WirelessChannel;

/**
 * The channel an access point of the roaming table sends on.
 */
public class ChannelTableEntry {

    private final int accessPointId;

    private final WirelessChannel wirelessChannel;

    public ChannelTableEntry(int accessPointId, WirelessChannel wirelessChannel) {
        this.accessPointId = accessPointId;
        this.wirelessChannel = wirelessChannel;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public WirelessChannel getWirelessChannel() {
        return wirelessChannel;
    }
}
