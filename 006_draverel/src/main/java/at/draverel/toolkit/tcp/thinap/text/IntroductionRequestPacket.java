package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.TextConstants;
import at.draverel.toolkit.tcp.thinap.TextHelper;

/**
 * First packet on a new connection to the communication daemon: names the channel type, the access
 * point id and the protocol version.
 */
public final class IntroductionRequestPacket {

    public static final int PROTOCOL_VERSION = 2;

    private IntroductionRequestPacket() {
    }

    public static byte[] create(CommunicationChannelType channelType, int apId) {
        final StringBuffer stb = new StringBuffer(128);
        stb.append(ThinAPTextPacketKind.REQUEST).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.INTRODUCTION);
        TextHelper.addHeader(stb, Keys.CHANNEL_TYPE, channelType.getText());
        TextHelper.addHeader(stb, Keys.AP_ID, apId);
        TextHelper.addHeader(stb, Keys.PROTOCOL_VERSION, PROTOCOL_VERSION);
        stb.append(TextConstants.NEW_LINE);
        return stb.toString().getBytes(TextConstants.ENCODING);
    }
}
