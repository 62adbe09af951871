package at.draverel.esl.admin.platform;

import at.draverel.esl.admin.platform.config.DeviceMode;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.lang.reflect.Constructor;

/**
 * System attributes read from the platform storage: the device id (system.id), serial
 * (system.serial) and hardware revision (system.revision). Values are stored as text.
 */
public class DefaultSystemAttributes {

    public static final String SYSTEM_ID = "system.id";
    public static final String SYSTEM_SERIAL = "system.serial";
    public static final String SYSTEM_REVISION = "system.revision";

    private final PlatformStorage storage;
    private final boolean failOnMissingId;
    private final DeviceMode deviceMode;

    private int id;
    private String serial;
    private String revision;

    public DefaultSystemAttributes(PlatformStorage storage, boolean failOnMissingId, DeviceMode deviceMode) throws SerializeException, InitializationException {
        this.storage = storage;
        this.failOnMissingId = failOnMissingId;
        this.deviceMode = deviceMode;
        reload();
    }

    /**
     * A missing or unreadable id ends in an InitializationException when the id is required, else
     * the id is 0.
     */
    public void reload() throws SerializeException, InitializationException {
        Integer storedId;
        try {
            storedId = load(SYSTEM_ID, Integer.class);
        } catch (SerializeException exc) {
            if (failOnMissingId) {
                throw new InitializationException(exc, "Invalid %s in the platform storage", SYSTEM_ID);
            }
            storedId = null;
        }
        if (storedId == null && failOnMissingId) {
            throw new InitializationException("No %s in the platform storage", SYSTEM_ID);
        }
        String storedSerial = load(SYSTEM_SERIAL, String.class);
        String storedRevision = load(SYSTEM_REVISION, String.class);
        synchronized (this) {
            this.id = storedId != null ? storedId.intValue() : 0;
            this.serial = storedSerial != null ? storedSerial : "";
            this.revision = storedRevision != null ? storedRevision : "";
        }
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized String getSerial() {
        return serial;
    }

    public synchronized String getRevision() {
        return revision;
    }

    public DeviceMode getDeviceMode() {
        return deviceMode;
    }

    protected void save(String key, Object value) throws SerializeException {
        storage.setValue(key, value != null ? value.toString() : null);
    }

    /**
     * Turns the stored text into the type: String, Boolean, Integer, or a type with a public (String)
     * constructor. Null when nothing is stored; a text the type does not take is a SerializeException.
     */
    protected <T> T load(String key, Class<T> type) throws SerializeException {
        String value = storage.getValue(key);
        if (value == null) {
            return null;
        }
        try {
            if (type == String.class) {
                return type.cast(value);
            }
            if (type == Boolean.class) {
                return type.cast(Boolean.valueOf(value.trim()));
            }
            if (type == Integer.class) {
                return type.cast(Integer.valueOf(value.trim()));
            }
            Constructor<T> constructor = type.getConstructor(String.class);
            return constructor.newInstance(value);
        } catch (Exception exc) {
            throw new SerializeException(exc);
        }
    }
}
