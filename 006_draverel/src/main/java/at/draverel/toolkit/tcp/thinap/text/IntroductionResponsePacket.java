/*
 * Decodes the daemon's Introduction answer. setTextHeader is called for each header line; it
 * parses the value into the matching typed field and marks that key's bit in fieldSet. All eight
 * keys are required, so the packet is valid only when each one arrived and no line failed. Unknown
 * headers are logged and ignored, and values that cannot be parsed are logged and mark the line as
 * failed.
 */
package at.draverel.toolkit.tcp.thinap.text;

import at.draverel.toolkit.Version;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the communication daemon to an introduction: response code, its access point id,
 * protocol version, firmware and software versions, device type, window size and ESL channel.
 */
public class IntroductionResponsePacket extends ThinAPTextPacket {

    private static ESLLogger logger = ESLLogger.getLogger(IntroductionResponsePacket.class);

    /**
     * Keys number themselves in declaration order, from RESPONSE_CODE at 0 to ESL_CHANNEL at 7.
     * Reordering these fields changes the bit that each key uses.
     */
    private static class Key extends AbstractKey {
        private static final List<AbstractKey> KEYS = new ArrayList<>(8);
        static final Key RESPONSE_CODE = new Key(Keys.RESPONSE_CODE);
        static final Key AP_ID = new Key(Keys.AP_ID);
        static final Key PROTOCOL_VERSION = new Key(Keys.PROTOCOL_VERSION);
        static final Key FIRMWARE = new Key(Keys.FIRMWARE);
        static final Key SOFTWARE = new Key(Keys.SOFTWARE);
        static final Key DEVICE_TYPE = new Key(Keys.DEVICE_TYPE);
        static final Key MAX_WINDOW_SIZE = new Key(Keys.MAX_WINDOW_SIZE);
        static final Key ESL_CHANNEL = new Key(Keys.ESL_CHANNEL);

        protected Key(String key) {
            super(key);
            KEYS.add(this);
        }

        @Override
        public int getNextIdx() {
            return KEYS.size();
        }
    }

    private IntroductionResponseCode responseCode;
    private Integer accessPointId;
    private Byte protocolVersion;
    private Version fwVersion;
    private String swVersion;
    private String deviceType;
    /**
     * This is a primitive, so it reads 0 until its header arrives, while the other values stay
     * null until then.
     */
    private int maxWindowSize;
    private Short eslChannel;

    public IntroductionResponsePacket() {
        super(ThinAPPacketIdentifier.INTRODUCTION_RESPONSE, Key.KEYS);
    }

    @Override
    public void setTextHeader(String key, String value) {
        // currentKey stays null for unknown headers, so no bit is set for them. It is assigned
        // before parsing, so a value that fails still marks its key as present.
        Key currentKey = null;
        try {
            if (Key.RESPONSE_CODE.getKey().equals(key)) {
                currentKey = Key.RESPONSE_CODE;
                responseCode = IntroductionResponseCode.from(value);
                if (responseCode == null) {
                    headerLineFailed();
                }
            } else if (Key.AP_ID.getKey().equals(key)) {
                currentKey = Key.AP_ID;
                accessPointId = Integer.valueOf(value);
            } else if (Key.PROTOCOL_VERSION.getKey().equals(key)) {
                currentKey = Key.PROTOCOL_VERSION;
                // Byte.valueOf rejects values outside -128 to 127, so a version of "300" throws
                // NumberFormatException and the line fails.
                protocolVersion = Byte.valueOf(value);
            } else if (Key.FIRMWARE.getKey().equals(key)) {
                currentKey = Key.FIRMWARE;
                fwVersion = Version.fromString(value);
            } else if (Key.SOFTWARE.getKey().equals(key)) {
                currentKey = Key.SOFTWARE;
                swVersion = value;
            } else if (Key.DEVICE_TYPE.getKey().equals(key)) {
                currentKey = Key.DEVICE_TYPE;
                deviceType = value;
            } else if (Key.MAX_WINDOW_SIZE.getKey().equals(key)) {
                currentKey = Key.MAX_WINDOW_SIZE;
                maxWindowSize = Integer.parseInt(value);
            } else if (Key.ESL_CHANNEL.getKey().equals(key)) {
                currentKey = Key.ESL_CHANNEL;
                eslChannel = Short.valueOf(value);
            } else {
                logger.info("Introduction packet contained header '%s' with value '%s' which was not parsed.", key, value);
            }
        } catch (RuntimeException exc) {
            logger.warn("Introduction packet contained invalid value '%s' for header '%s'.", value, key);
            headerLineFailed();
        }
        // The bit is set even after a failure, because the failed flag alone already makes the
        // packet invalid.
        if (currentKey != null) {
            fieldSet.set(currentKey.idx, true);
        }
    }

    public IntroductionResponseCode getResponseCode() {
        return responseCode;
    }

    public Integer getAccessPointId() {
        return accessPointId;
    }

    public Byte getProtocolVersion() {
        return protocolVersion;
    }

    public Version getFwVersion() {
        return fwVersion;
    }

    public String getSwVersion() {
        return swVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public int getMaxWindowSize() {
        return maxWindowSize;
    }

    public Short getEslChannel() {
        return eslChannel;
    }
}
