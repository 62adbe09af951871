/*
 * Builds the US-ASCII bytes of a Config-Update text request. It writes the request kind line and
 * the message type header, then the optional channel and output power, the controller address and
 * port, and a final line break.
 */
package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.TextConstants;
import at.draverel.toolkit.tcp.thinap.TextHelper;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import org.apache.commons.lang.StringUtils;

/**
 * This packet is used to change one or more configuration values of the AP. Blank channel and output power
 * values are left out of the packet.
 */
public class ConfigUpdateRequestPacket extends ThinAPPacket {

    protected ConfigUpdateRequestPacket() {
        super(ThinAPPacketIdentifier.CONFIG_UPDATE_REQUEST);
    }

    public static byte[] create(final String channel, final String outputPower, final String apcAddress, final int apcPort) {
        final StringBuffer stb = new StringBuffer(128);
        stb.append(ThinAPTextPacketKind.REQUEST).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.CONFIG_UPDATE);

        // StringUtils.isBlank treats null, empty and whitespace-only strings as blank, so such
        // values drop their header entirely.
        if (!StringUtils.isBlank(channel)) {
            TextHelper.addHeader(stb, Keys.ESL_CHANNEL, channel);
        }
        if (!StringUtils.isBlank(outputPower)) {
            TextHelper.addHeader(stb, Keys.OUTPUT_POWER, outputPower);
        }
        // Unlike channel and power, address and port are always sent, and a null address goes out
        // as an empty value.
        TextHelper.addHeader(stb, Keys.APC_ADDRESS, apcAddress != null ? apcAddress : "");
        TextHelper.addHeader(stb, Keys.APC_PORT, apcPort);

        stb.append(TextConstants.NEW_LINE);
        final byte[] messageData = stb.toString().getBytes(TextConstants.ENCODING);
        return messageData;
    }
}
