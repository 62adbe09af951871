/*
 * Turns raw ThinAP text packets into typed packets and passes them on. handle reads the message
 * kind and the "Message-Type: X" line. It then picks a packet class from the channel type fixed at
 * construction, the kind and X. setHeaders copies the header lines into that packet, and a valid
 * packet is stamped with its source and handed to the destination strategy set through set.
 * Malformed lines and unsupported kind or type pairs are logged and dropped.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.TCPSource;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.text.ConfigUpdateResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.ConfigurationResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.ExtendedInfoPacket;
import at.draverel.toolkit.tcp.thinap.text.InfoPacket;
import at.draverel.toolkit.tcp.thinap.text.IntroductionResponsePacket;
import at.draverel.toolkit.tcp.thinap.text.RawTextPacket;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacket;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacketKind;

public class DefaultTextPacketLogic {

    private static ESLLogger logger = ESLLogger.getLogger(DefaultTextPacketLogic.class);

    private final CommunicationChannelType channelType;

    private PacketDestinationStrategy destinationStrategy;

    public DefaultTextPacketLogic(CommunicationChannelType channelType) {
        // UNKNOWN is rejected here; any other type besides SLOT or CONFIG_CONTROL leaves packet
        // null in handle and is logged as unsupported.
        if (channelType == CommunicationChannelType.UNKNOWN) {
            throw new IllegalArgumentException(channelType.getText());
        }
        this.channelType = channelType;
    }

    public void set(PacketDestinationStrategy destinationStrategy) {
        this.destinationStrategy = destinationStrategy;
    }

    public void handle(TCPSource source, RawTextPacket textPacket) {
        ThinAPTextPacketKind kind = ThinAPTextPacketKind.from(textPacket.getMessageKind());

        // The split is on the exact two characters ": ". "Message-Type: Introduction" gives two
        // parts and is accepted. "Message-Type:Introduction" gives one part, and a value that
        // itself contains ": " gives three, so both are rejected.
        String[] pair = textPacket.getMessageType().split(": ");
        if (pair.length == 2 && "Message-Type".equals(pair[0].trim())) {
            ThinAPTextPacket packet = null;
            String type = pair[1].trim();
            // The slot channel accepts only responses, and only of type Introduction or
            // Configuration.
            if (channelType == CommunicationChannelType.SLOT) {
                switch (kind) {
                case RESPONSE:
                    if (type.equals("Introduction")) {
                        packet = new IntroductionResponsePacket();
                    } else if (type.equals("Configuration")) {
                        packet = new ConfigurationResponsePacket();
                    } else {
                        logger.info("Got an unknown text message response, on the slot channel!");
                    }
                    break;
                default:
                    logger.info("Got text message that was not a response, on the slot channel!");
                }
            } else if (channelType == CommunicationChannelType.CONFIG_CONTROL) {
                switch (kind) {
                case RESPONSE:
                    if (type.equals("Introduction")) {
                        packet = new IntroductionResponsePacket();
                    } else if (type.equals("Config-Update")) {
                        packet = new ConfigUpdateResponsePacket();
                    } else {
                        logger.info("Got an unknown text message response, on the control channel!");
                    }
                    break;
                case ONE_WAY:
                    if (type.equals("Info")) {
                        packet = new InfoPacket();
                    } else if (type.equals("Extended-Info")) {
                        packet = new ExtendedInfoPacket();
                    } else {
                        logger.info("Got an unknown one way message!");
                    }
                    break;
                case REQUEST:
                    logger.info("Got an unknown text message request, on the control channel!");
                    break;
                default:
                    logger.info("Got text message that was not a response, on the control channel!");
                }
            }
            // Packet stays null both for an unknown type and for a kind the channel does not
            // accept; both end in the "unsupported message" log.
            if (packet != null) {
                setHeaders(textPacket, packet);

                // Validity is checked only after the headers are applied. Only a valid packet gets
                // its source and reaches the destination strategy, which must have been set
                // through set.
                if (packet.isValid()) {
                    packet.setSource(source);
                    this.destinationStrategy.accept((TCPPacket) packet);
                } else {
                    logger.debug("Packet %s is not valid", packet.getType());
                }
            } else {
                logger.info("Got unsupported message - kind: %s, type: %s.", kind.getText(), type);
            }
        } else {
            logger.info("Could not handle following message-type line: %s. Ignoring everything afterwards.",
                    textPacket.getMessageType());
        }
    }

    /**
     * Copies each "Name: value" header line into the packet, trimmed on both sides. The loop
     * checks the failure flag before each line. The first line that doesn't split into exactly two
     * parts is logged and marks the packet, and the loop stops at the next iteration. If the
     * packet was already marked on entry, no header is applied at all.
     */
    public static void setHeaders(RawTextPacket textPacket, ThinAPTextPacket endPacket) {
        for (String headerLine : textPacket.getHeaderLines()) {
            if (endPacket.anyHeaderLineFailed()) {
                break;
            }
            String[] pair = headerLine.split(": ");
            if (pair.length != 2) {
                endPacket.headerLineFailed();
                logger.warn("Could not parse following header line: %s.", headerLine);
            } else {
                endPacket.setTextHeader(pair[0].trim(), pair[1].trim());
            }
        }
    }
}
