package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.AccessPoint;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.log.ESLLogger;

/**
 * Takes over what the local communication daemon reports on the slot channel: the radio firmware
 * version goes to the access point; the largest window size the daemon allows limits the wireless
 * configuration the access point transmits with, and its radio channel is taken over when none is
 * configured.
 */
public class APLocalSettingsReceiver implements AccessPointSettingsReceiver {

    private static final ESLLogger logger = ESLLogger.getLogger(APLocalSettingsReceiver.class);

    private static final int MAX_WINDOW_SIZE = 14;

    private final AccessPoint accessPoint;

    public APLocalSettingsReceiver(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    @Override
    public void updateFirmaware(Version firmwareVersion) {
        accessPoint.setFirmwareVersion(firmwareVersion);
    }

    /**
     * Accepts 1 to 14; the configured window size is lowered to the allowed one, never raised.
     */
    @Override
    public void updateMaxAllowedWindowSize(int maxAllowedWindowSize) {
        if (maxAllowedWindowSize < 1 || maxAllowedWindowSize > MAX_WINDOW_SIZE) {
            logger.warn("Got invalid max allowed window size %d, ignoring it!", maxAllowedWindowSize);
            return;
        }
        WirelessConfiguration wirelessConfiguration = accessPoint.getProtocolSettings().getWirelessConfiguration();
        if (wirelessConfiguration.getWindowSize() > maxAllowedWindowSize) {
            logger.info("Setting window size to: %d", maxAllowedWindowSize);
            wirelessConfiguration.setWindowSize(maxAllowedWindowSize);
        }
    }

    /**
     * A channel set in the configuration stays; the control channel asks the daemon to use it.
     * Without one the daemon's channel is taken over.
     */
    @Override
    public void updateChannel(WirelessChannel channel) {
        WirelessConfiguration wirelessConfiguration = accessPoint.getProtocolSettings().getWirelessConfiguration();
        if (wirelessConfiguration.getWirelessChannel() == null) {
            logger.info("Communication daemon uses channel %s", channel);
            wirelessConfiguration.setWirelessChannel(channel);
        } else if (wirelessConfiguration.getWirelessChannel() != channel) {
            logger.warn("Communication daemon uses channel %s instead of the configured %s", channel, wirelessConfiguration.getWirelessChannel());
        }
    }
}
