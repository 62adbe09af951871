/*
 * Converts between a set of wireless channels and an int bitmask in which channel id n sets bit n.
 * getMask builds the mask from the held set, and getSetFromMask reverses it by testing the bit of
 * each WirelessChannel value. empty() and all() give the two extreme masks.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.core.WirelessChannel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ChannelMask {

    private final Set<WirelessChannel> channels;

    public ChannelMask(Set<WirelessChannel> channels) {
        // The set is stored as given, not copied, so later changes to it show up in getMask.
        this.channels = channels;
    }

    public static ChannelMask empty() {
        Set<WirelessChannel> emptyUsedChannels = Collections.emptySet();
        return new ChannelMask(emptyUsedChannels);
    }

    public static ChannelMask all() {
        return new ChannelMask(WirelessChannel.valueSet());
    }

    public Set<WirelessChannel> getSelectedChannels() {
        return channels;
    }

    public int getMask() {
        int usedChannelsMask = 0;
        for (WirelessChannel channel : channels) {
            int channelId = channel.getChannelId();
            // For example, channels with ids 0 and 3 give 0b1001 = 9. Java takes int shift counts
            // mod 32, so each id must be in 0-31 to get its own bit.
            usedChannelsMask |= (0x01 << channelId);
        }
        return usedChannelsMask;
    }

    public static Set<WirelessChannel> getSetFromMask(int mask) {
        Set<WirelessChannel> channels = new HashSet<>();

        // Bits that match no channel are ignored, and mask 0 yields an empty HashSet.
        for (WirelessChannel c : WirelessChannel.values()) {
            int channelBit = 0x01 << c.getChannelId();
            if ((mask & channelBit) != 0) {
                channels.add(c);
            }
        }

        return channels;
    }
}
