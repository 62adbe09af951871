/*
 * Acts as the destination for typed text packets on the slot channel and drives its handshake. It
 * handles a successful introduction response whose access point id matches and whose protocol
 * version is 2. It passes the reported firmware, software/device data, maximum window size and ESL
 * channel on to the receivers, then sends a configuration request. A successful configuration
 * response marks the slot channel connected, switches the channel's protocol strategy to binary
 * and restarts the transmitter at the reported initial slot. Introduction failures close the
 * channel; configuration failures are only logged. The status wrapper and daemon info holder are
 * optional and skipped while null.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;
import at.draverel.toolkit.tcp.thinap.text.ConfigResponseCode;
import at.draverel.toolkit.tcp.thinap.text.ConfigurationRequestPacket;
import at.draverel.toolkit.tcp.thinap.text.ConfigurationResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.IntroductionResponseCode;
import at.draverel.toolkit.tcp.thinap.text.IntroductionResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacket;

public class SlotChannelHandler implements PacketDestinationStrategy {

    private static final ESLLogger logger = ESLLogger.getLogger(SlotChannelHandler.class);

    private final int apId;

    private final TCPWirelessTransmitter thinAPTransmitter;

    private final AccessPointSettingsReceiver settingsReceiver;

    /**
     * Null until setChannelStatusWrapper is called; accept then skips the connected notification.
     */
    private ChannelStatusWrapper channelStatusWrapper;

    private CommunicationDaemonInfoHolder daemonInfoHolder;

    public SlotChannelHandler(int apId, AccessPointSettingsReceiver updateReceiver,
            TCPWirelessTransmitter thinAPTransmitter) {
        this.apId = apId;
        this.settingsReceiver = updateReceiver;
        this.thinAPTransmitter = thinAPTransmitter;
    }

    public void setChannelStatusWrapper(ChannelStatusWrapper statusWrapper) {
        channelStatusWrapper = statusWrapper;
    }

    public void setDaemonInfoHolder(CommunicationDaemonInfoHolder daemonInfoHolder) {
        this.daemonInfoHolder = daemonInfoHolder;
    }

    @Override
    public void accept(TCPPacket packet) {
        TCPSource source = packet.getSource();
        // The cast requires a text packet; any other TCPPacket makes it throw ClassCastException.
        ThinAPTextPacket textPacket = (ThinAPTextPacket) packet;
        if (textPacket.getType() == ThinAPPacketIdentifier.CONFIGURATION_RESPONSE) {
            ConfigurationResponsePacket response = (ConfigurationResponsePacket) textPacket;
            // A non-success configuration response only logs an error; the channel is left open
            // and stays in text mode.
            if (response.getResponseCode() == ConfigResponseCode.SUCCESS) {

                if (channelStatusWrapper != null) {
                    channelStatusWrapper.slotChannelConnected();
                }

                // now we deal with the slot connection in tcp binary
                ThinAPProtocolV20Strategy strategy = (ThinAPProtocolV20Strategy) source.getChannel()
                        .getProtocolStrategy();
                // The cast above requires the channel's strategy to be a
                // ThinAPProtocolV20Strategy. After the switch, slot traffic is binary, and the
                // transmitter restarts from the initial slot given in the response.
                strategy.switchToBinary();
                // need to restart the transmission loop
                thinAPTransmitter.reinitializeAndRestart(new SlotId(response.getInitialSlot()));
                logger.info("Got: %s. Configuration successful.", textPacket.getType().name());
            } else {
                logger.error("Got: %s. Configuration failed.", textPacket.getType().name());
            }
        } else if (textPacket.getType() == ThinAPPacketIdentifier.INTRODUCTION_RESPONSE) {
            IntroductionResponsePacket response = (IntroductionResponsePacket) textPacket;
            // Success alone is not enough. The reported id's intValue must equal apId and the
            // protocol byte must be 2; for example apId 7 with reported id 7 and version 2
            // proceeds, while a reported id of 8 closes the channel.
            if (response.getResponseCode() == IntroductionResponseCode.SUCCESS) {
                // the access point id and protocol version 2 must match
                if (apId == response.getAccessPointId().intValue()
                        && 2 == response.getProtocolVersion().byteValue()) {

                    // pass on the reported firmware version.
                    settingsReceiver.updateFirmaware(response.getFwVersion());
                    // Optional; without a holder the software version and device type are dropped.
                    if (daemonInfoHolder != null) {
                        daemonInfoHolder.setData(response.getSwVersion(), response.getDeviceType());
                    }

                    settingsReceiver.updateMaxAllowedWindowSize(response.getMaxWindowSize());
                    // Firmware, daemon data and window size are already passed on above, so they
                    // stay applied even when the catch below rejects the channel.
                    try {
                        // get the channel on which we want to receive esl data, negative for not set up
                        WirelessChannel channel = response.getEslChannel().shortValue() < 0 ? null
                            : WirelessChannel.getFromId(response.getEslChannel().shortValue());
                        // A negative ESL channel id means none is set up, and null is passed on in
                        // that case.
                        settingsReceiver.updateChannel(channel);
                        // create configuration request packet and initiate the switch to binary tcp.
                        byte[] packetData = ConfigurationRequestPacket.create();
                        // The configuration request goes out on the same source; its reply comes
                        // back here as CONFIGURATION_RESPONSE and finishes the switch to binary.
                        source.submit(packetData, packetData.length);
                        logger.info("Got: %s, responding with: %s.", textPacket.getType().name(),
                                ThinAPPacketIdentifier.CONFIGURATION_REQUEST.name());
                    } catch (ArrayIndexOutOfBoundsException e) {
                        logger.error("Got invalid channel in %s message!",
                                ThinAPPacketIdentifier.INTRODUCTION_RESPONSE.name());
                        // On an invalid channel no configuration request is sent, and the channel
                        // is closed instead.
                        source.submitClose();
                    }
                } else {
                    logger.error(
                            "Got: %s. Could not establish connection with SCD, closing channel."
                                    + " [AP-ID, PROTOCOL_VERSION] - expected: [%d, %d], got: [%d, %d].",
                            textPacket.getType().name(), apId, (byte) 2, response.getAccessPointId(),
                            response.getProtocolVersion().byteValue());
                    // On an id or version mismatch the channel is closed; the log shows expected
                    // and received values side by side.
                    source.submitClose();
                }
            } else {
                // introduction was a failure. We need to close the channel. It needs everything from the beginning
                logger.error("Got: %s. With following response code - %s, closing channel.", textPacket.getType()
                    .name(), response.getResponseCode().getText());
                source.submitClose();
            }
        } else {
            // Any other text packet type is logged and otherwise ignored.
            logger.error("Got: %s, which is unhandled in logic.", textPacket.getType().name());
        }
    }

    public int getApId() {
        return apId;
    }
}
