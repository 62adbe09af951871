package at.draverel.esl.core;

import java.util.EnumSet;
import java.util.Set;

/**
 * The radio channels of the label network, by channel id.
 */
public enum WirelessChannel {

    CHANNEL_0, CHANNEL_1, CHANNEL_2, CHANNEL_3, CHANNEL_4, CHANNEL_5, CHANNEL_6, CHANNEL_7, CHANNEL_8,
    CHANNEL_9, CHANNEL_10;

    public int getChannelId() {
        return ordinal();
    }

    /**
     * Null for an id that is no channel.
     */
    public static WirelessChannel getFromId(int channelId) {
        return channelId >= 0 && channelId < values().length ? values()[channelId] : null;
    }

    /**
     * Takes the channel id ("5") or the name ("CHANNEL_5"); anything else throws
     * IllegalArgumentException.
     */
    public static WirelessChannel fromString(String text) {
        String trimmed = text.trim();
        if (trimmed.matches("\\d+")) {
            WirelessChannel channel = getFromId(Integer.parseInt(trimmed));
            if (channel == null) {
                throw new IllegalArgumentException("No channel " + text);
            }
            return channel;
        }
        return valueOf(trimmed.toUpperCase());
    }

    public static Set<WirelessChannel> valueSet() {
        return EnumSet.allOf(WirelessChannel.class);
    }

    @Override
    public String toString() {
        return String.valueOf(getChannelId());
    }
}
