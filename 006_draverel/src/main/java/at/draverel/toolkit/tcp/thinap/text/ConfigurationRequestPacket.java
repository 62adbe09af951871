/*
 * Represents the text request that asks an AP for its configuration. It defines no header keys,
 * parses no body and only logs any header it receives. toBytes and create emit the same US-ASCII
 * bytes: the request kind line, a Message-Type header of Configuration and a final line break.
 */
package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.thinap.TextConstants;
import at.draverel.toolkit.tcp.thinap.TextHelper;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * This packet is sent by the AP Controller to ask the configuration of an AP.
 */
public class ConfigurationRequestPacket extends ThinAPTextPacket {

    private static ESLLogger logger = ESLLogger.getLogger(ConfigurationRequestPacket.class);

    /**
     * No Key constants are declared, so KEYS stays empty and the packet tracks no fields.
     * getNextIdx returns the number of keys registered so far.
     */
    private static class Key extends AbstractKey {
        private static final List<AbstractKey> KEYS = new ArrayList<>(2);

        protected Key(String key) {
            super(key);
            KEYS.add(this);
        }

        @Override
        public int getNextIdx() {
            return KEYS.size();
        }
    }

    public ConfigurationRequestPacket() {
        super(ThinAPPacketIdentifier.CONFIGURATION_REQUEST, Key.KEYS);
    }

    @Override
    public void fillWithDataFrom(ByteBuffer inputBuffer) {
        // no parsing required, nothing is sent except the message type header  (which is done in setTextHeader)
    }

    @Override
    public void setTextHeader(String key, String value) {
        // Every header is logged and dropped, since this packet fills no field from text.
        logger.info("Introduction packet contained header '%s' with value '%s' which was not parsed.", key, value);
    }

    public byte[] toBytes() {
        // Differs from create only in initial buffer capacity, which does not change the output.
        StringBuffer stb = new StringBuffer(2048);
        stb.append(ThinAPTextPacketKind.REQUEST).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.CONFIGURATION);
        stb.append(TextConstants.NEW_LINE);
        byte[] messageData = stb.toString().getBytes(TextConstants.ENCODING);
        return messageData;
    }

    public static byte[] create() {
        final StringBuffer stb = new StringBuffer(128);
        stb.append(ThinAPTextPacketKind.REQUEST).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.CONFIGURATION);
        stb.append(TextConstants.NEW_LINE);
        final byte[] messageData = stb.toString().getBytes(TextConstants.ENCODING);
        return messageData;
    }
}
