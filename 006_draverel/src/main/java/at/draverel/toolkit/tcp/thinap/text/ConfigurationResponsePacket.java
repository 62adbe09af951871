/*
 * Holds and builds the text response to a configuration request. setTextHeader fills the response
 * code and the hexadecimal initial slot from received headers and marks each recognized key in
 * fieldSet. createSuccess and createError produce outgoing US-ASCII messages whose header names
 * match the keys parsed here.
 */
package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.thinap.ResponseCode;
import at.draverel.toolkit.tcp.thinap.TextConstants;
import at.draverel.toolkit.tcp.thinap.TextHelper;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Response to a configuration request, carrying a response code and the initial slot.
 */
public class ConfigurationResponsePacket extends ThinAPTextPacket {
    private static ESLLogger logger = ESLLogger.getLogger(ConfigurationResponsePacket.class);


    private ConfigResponseCode responseCode;
    private Integer initialSlot;

    private static class Key extends AbstractKey {
        /**
         * KEYS must be declared before the Key constants, because each constructor adds itself to
         * it during static initialization. If it were moved below them, it would still be null at
         * that point.
         */
        private static final List<AbstractKey> KEYS = new ArrayList<>(2);
        static final Key RESPONSE_CODE = new Key("Response-Code");
        static final Key INITIAL_SLOT = new Key("Initial-Slot");

        protected Key(String key) {
            super(key);
            KEYS.add(this);
        }

        @Override
        public int getNextIdx() {
            return KEYS.size();
        }
    }

    public ConfigurationResponsePacket() {
        super(ThinAPPacketIdentifier.CONFIGURATION_RESPONSE, Key.KEYS);
    }

    @Override
    public void setTextHeader(String key, String value) {
        Key currentKey = null;
        if (Key.RESPONSE_CODE.getKey().equals(key)) {
            responseCode = ConfigResponseCode.from(value);
            currentKey = Key.RESPONSE_CODE;
            // A null result here, like a null slot below, reports the line through
            // headerLineFailed.
            if (responseCode == null) {
                headerLineFailed();
            }
        } else if (Key.INITIAL_SLOT.getKey().equals(key)) {
            // The value is read as hexadecimal, mirroring the %02X format used by createSuccess.
            initialSlot = TextHelper.convertToIntFromHex(value);
            currentKey = Key.INITIAL_SLOT;
            if (initialSlot == null) {
                headerLineFailed();
            }
        } else {
            logger.info("Configuration packet contained header '%s' with value '%s' which was not parsed.", key, value);
        }

        // The bit is set for a recognized key whether or not its value parsed; unknown keys
        // neither set a bit nor fail the line.
        if (currentKey != null) {
            fieldSet.set(currentKey.idx, true);
        }
    }

    public ConfigResponseCode getResponseCode() {
        return responseCode;
    }

    public Integer getInitialSlot() {
        return initialSlot;
    }

    public static byte[] createSuccess(int initialSlot) {
        final StringBuffer stb = new StringBuffer(128);
        stb.append(ThinAPTextPacketKind.RESPONSE).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.CONFIGURATION);
        TextHelper.addHeader(stb, Keys.RESPONSE_CODE, ResponseCode.SUCCESS.getText());
        // Formatted as at least two uppercase hex digits: 10 gives "0A" and 300 gives "12C".
        TextHelper.addHeader(stb, Keys.INITIAL_SLOT, String.format("%02X", initialSlot));
        stb.append(TextConstants.NEW_LINE);
        final byte[] messageData = stb.toString().getBytes(TextConstants.ENCODING);
        return messageData;

    }

    /**
     * Carries only the ERROR code and no Initial-Slot header, so a parsed error response leaves
     * initialSlot null.
     */
    public static byte[] createError() {
        final StringBuffer stb = new StringBuffer(128);
        stb.append(ThinAPTextPacketKind.RESPONSE).append(TextConstants.NEW_LINE);
        TextHelper.addHeader(stb, Keys.MESSAGE_TYPE, TextConstants.MessageType.CONFIGURATION);
        TextHelper.addHeader(stb, Keys.RESPONSE_CODE, ResponseCode.ERROR.getText());
        stb.append(TextConstants.NEW_LINE);
        final byte[] messageData = stb.toString().getBytes(TextConstants.ENCODING);
        return messageData;
    }
}
