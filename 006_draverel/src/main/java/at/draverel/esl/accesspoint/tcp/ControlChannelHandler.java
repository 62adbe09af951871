/*
 * Dispatches the text packets of the control channel by their type and keeps the outcome of the
 * introduction handshake. The introduced flag is set only after the daemon accepted the
 * introduction and echoed this access point's id and the expected protocol version.
 * TCPControlChannelTask reads the flag to report its status and calls channelClosed to reset it.
 * Daemon version and device type are kept in a private holder and read through
 * getVersionAndDeviceType.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.Pair;
import at.draverel.esl.accesspoint.AccessPointRuntimeConfiguration;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.accesspoint.ThinAPConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.text.ConfigResponseCode;
import at.draverel.toolkit.tcp.thinap.text.ConfigUpdateRequestPacket;
import at.draverel.toolkit.tcp.thinap.text.ConfigUpdateResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.ExtendedInfoPacket;
import at.draverel.toolkit.tcp.thinap.text.InfoPacket;
import at.draverel.toolkit.tcp.thinap.text.IntroductionRequestPacket;
import at.draverel.toolkit.tcp.thinap.text.IntroductionResponseCode;
import at.draverel.toolkit.tcp.thinap.text.IntroductionResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacket;

/**
 * Handles the text packets of the control channel. A valid introduction answer takes over the
 * daemon's firmware version and software data; when the configured radio channel differs from the
 * daemon's, a Config-Update request sends the configured channel and output power. Info and
 * Extended-Info packets are kept in the info packet holder.
 */
public class ControlChannelHandler implements PacketDestinationStrategy {

    private static final ESLLogger logger = ESLLogger.getLogger(ControlChannelHandler.class);

    private final AccessPointConfigurationManager configurationManager;
    private final AccessPointSystemAttributes systemAttributes;
    private final AccessPointRuntimeConfiguration runtimeConfiguration;
    private final InfoPacketHolder infoPacketHolder;
    /**
     * Created here rather than passed in, so the daemon data can be reached only through this
     * handler.
     */
    private final CommunicationDaemonInfoHolder daemonInfoHolder = new CommunicationDaemonInfoHolder();

    /**
     * Volatile so that status readers see the latest value; it stays true until channelClosed.
     */
    private volatile boolean introduced;

    public ControlChannelHandler(AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes,
            AccessPointRuntimeConfiguration runtimeConfiguration, InfoPacketHolder infoPacketHolder) {
        this.configurationManager = configurationManager;
        this.systemAttributes = systemAttributes;
        this.runtimeConfiguration = runtimeConfiguration;
        this.infoPacketHolder = infoPacketHolder;
    }

    @Override
    public void accept(TCPPacket packet) {
        // Precondition: only ThinAPTextPacket instances arrive here, as wired through
        // setTextPacketDestinationStrategy; any other packet fails this cast.
        ThinAPTextPacket textPacket = (ThinAPTextPacket) packet;
        switch (textPacket.getType()) {
        case INTRODUCTION_RESPONSE:
            handleIntroduction((IntroductionResponsePacket) textPacket, packet.getSource());
            break;
        case CONFIG_UPDATE_RESPONSE:
            ConfigUpdateResponsePacket response = (ConfigUpdateResponsePacket) textPacket;
            // Any code other than SUCCESS is only logged; the update is not sent again and the
            // channel stays open.
            if (response.getResponseCode() == ConfigResponseCode.SUCCESS) {
                logger.info("Communication daemon took over the configuration update.");
            } else {
                logger.error("Communication daemon refused the configuration update (parse errors: [%s], update errors: [%s]).",
                        response.getParseErrorFields(), response.getUpdateErrorFields());
            }
            break;
        case EXTENDED_INFO:
            infoPacketHolder.setExtendedInfo((ExtendedInfoPacket) textPacket);
            break;
        case INFO:
            infoPacketHolder.setInfo((InfoPacket) textPacket);
            break;
        default:
            // Other text types are only logged; the channel stays open.
            logger.error("Got: %s, which is unhandled on the control channel.", textPacket.getType().name());
        }
    }

    private void handleIntroduction(IntroductionResponsePacket response, TCPSource source) {
        // A refused introduction closes the channel before anything is taken over, and introduced
        // is left untouched.
        if (response.getResponseCode() != IntroductionResponseCode.SUCCESS) {
            logger.error("Communication daemon refused the control channel (%s), closing it.", response.getResponseCode().getText());
            source.submitClose();
            return;
        }
        // Both the echoed id and the protocol version must match. For example, an answer carrying
        // id 7 sent to access point 3 closes the channel before any data is taken over.
        if (response.getAccessPointId().intValue() != systemAttributes.getId()
                || response.getProtocolVersion().byteValue() != IntroductionRequestPacket.PROTOCOL_VERSION) {
            logger.error("Control channel: [AP-ID, PROTOCOL_VERSION] expected [%d, %d], got [%d, %d], closing it.",
                    systemAttributes.getId(), IntroductionRequestPacket.PROTOCOL_VERSION, response.getAccessPointId(), response.getProtocolVersion());
            source.submitClose();
            return;
        }
        // Reached only after both checks pass, so a mismatching daemon never changes the firmware
        // version or the stored software data.
        runtimeConfiguration.setFirmwareVersion(response.getFwVersion());
        daemonInfoHolder.setData(response.getSwVersion(), response.getDeviceType());
        // Set before any Config-Update is sent, so the channel already reports CONNECTED even if
        // the daemon later refuses the update.
        introduced = true;
        logger.info("Control channel introduced: daemon %s (%s), firmware %s, channel %d.", response.getSwVersion(), response.getDeviceType(),
                response.getFwVersion(), response.getEslChannel());

        WirelessConfiguration wirelessConfiguration = configurationManager.getWirelessConfiguration();
        // With no configured channel, nothing is sent. Otherwise a mismatch, such as configured 5
        // against the daemon's 3, sends one update request per successful introduction.
        if (wirelessConfiguration.getWirelessChannel() != null
                && wirelessConfiguration.getWirelessChannel().getChannelId() != response.getEslChannel().shortValue()) {
            ThinAPConfiguration thinAPConfiguration = configurationManager.getThinAPConfiguration();
            // The channel id and the output power level name go as text, together with the APC
            // address and port from the ThinAP configuration.
            byte[] request = ConfigUpdateRequestPacket.create(String.valueOf(wirelessConfiguration.getWirelessChannel().getChannelId()),
                    wirelessConfiguration.getRadioOutputPowerLevel().name(), thinAPConfiguration.getApcAddress(), thinAPConfiguration.getApcPort());
            // No answer is awaited here; the result arrives later in accept as
            // CONFIG_UPDATE_RESPONSE.
            source.submit(request, request.length);
            logger.info("Sent configuration update: channel %d, output power %s.", wirelessConfiguration.getWirelessChannel().getChannelId(),
                    wirelessConfiguration.getRadioOutputPowerLevel());
        }
    }

    public boolean isIntroduced() {
        return introduced;
    }

    /**
     * Forces a new handshake on the next connection and drops the Info data of the old session;
     * the daemon version and device type are kept.
     */
    public void channelClosed() {
        introduced = false;
        infoPacketHolder.clear();
    }

    public Pair<String, String> getVersionAndDeviceType() {
        return daemonInfoHolder.getVersionAndDeviceType();
    }

    /**
     * Returns an empty string when no Info packet named the slot endpoint, including after
     * channelClosed.
     */
    public String getSlotChannelRemoteEndpoint() {
        return infoPacketHolder.getSlotChannelRemoteEndpoint();
    }
}
