/*
 * Decodes a Config-Update answer one header at a time: setTextHeader is called for each received
 * line and stores its value. Only the response code is required, so validity needs that one bit
 * set and no failed line. The two error-field lists are optional and stay empty when they are
 * absent.
 */
package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer to a Config-Update request: its response code and the fields the daemon could not parse
 * or apply.
 */
public class ConfigUpdateResponsePacket extends ThinAPTextPacket {

    private static ESLLogger logger = ESLLogger.getLogger(ConfigUpdateResponsePacket.class);

    /**
     * Each Key reads KEYS.size() in the super constructor before adding itself, so RESPONSE_CODE
     * gets index 0. KEYS is declared first so that it exists before that key is built.
     */
    private static class Key extends AbstractKey {
        private static final List<AbstractKey> KEYS = new ArrayList<>(1);
        static final Key RESPONSE_CODE = new Key(Keys.RESPONSE_CODE);

        protected Key(String key) {
            super(key);
            KEYS.add(this);
        }

        @Override
        public int getNextIdx() {
            return KEYS.size();
        }
    }

    private ConfigResponseCode responseCode;
    private String parseErrorFields = "";
    private String updateErrorFields = "";

    public ConfigUpdateResponsePacket() {
        super(ThinAPPacketIdentifier.CONFIG_UPDATE_RESPONSE, Key.KEYS);
    }

    @Override
    public void setTextHeader(String key, String value) {
        if (Key.RESPONSE_CODE.getKey().equals(key)) {
            responseCode = ConfigResponseCode.from(value);
            if (responseCode == null) {
                headerLineFailed();
            }
            // The bit is set even for an unknown code. In that case the failed line, not a missing
            // key, makes the packet invalid.
            fieldSet.set(Key.RESPONSE_CODE.idx, true);
        } else if (Keys.PARSE_ERROR_FIELDS.equals(key)) {
            parseErrorFields = value;
        } else if (Keys.UPDATE_ERROR_FIELDS.equals(key)) {
            updateErrorFields = value;
        } else {
            logger.info("Config-Update packet contained header '%s' with value '%s' which was not parsed.", key, value);
        }
    }

    public ConfigResponseCode getResponseCode() {
        return responseCode;
    }

    public String getParseErrorFields() {
        return parseErrorFields;
    }

    public String getUpdateErrorFields() {
        return updateErrorFields;
    }
}
