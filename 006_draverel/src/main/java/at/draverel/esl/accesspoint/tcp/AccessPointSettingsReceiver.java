package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.toolkit.Version;

/**
 * Takes over what the communication daemon reports about the radio.
 */
public interface AccessPointSettingsReceiver {

    void updateFirmaware(Version firmwareVersion);

    void updateMaxAllowedWindowSize(int maxAllowedWindowSize);

    /**
     * Null when the daemon has no channel set up.
     */
    void updateChannel(WirelessChannel channel);
}
