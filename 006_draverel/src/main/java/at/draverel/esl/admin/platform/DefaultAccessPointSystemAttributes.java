/*
 * Holds the access point's system settings on top of the shared system attributes: a password, a
 * default password and a forbid-join flag, each stored under its own key in the platform storage.
 * reload refreshes the base attributes and then reads the three values. A missing password falls
 * back to one built from a fixed plain default, and a missing or unreadable flag falls back to
 * false. Each setter saves to storage before it updates the in-memory field, so a save that throws
 * leaves the old value in place. The device type and default hostname are both derived from the
 * numeric id provided by the base class.
 */
package at.draverel.esl.admin.platform;

import at.draverel.esl.admin.platform.config.DeviceMode;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.core.accesspoint.AccessPointType;
import at.draverel.esl.core.accesspoint.AccessPointTypeMapping;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.security.Password;
import at.draverel.toolkit.xml.SerializeException;

@SuppressWarnings("synthetic-access")
public class DefaultAccessPointSystemAttributes extends DefaultSystemAttributes implements AccessPointSystemAttributes {

    /**
     * Storage keys under which the two salted password hashes and the join flag are saved and
     * loaded.
     */
    private static final String SYSTEM_PASSWORD = "system.password";
    private static final String SYSTEM_DEFAULT_PASSWORD = "system.default.password";
    private static final String SYSTEM_FORBID_JOIN = "system.forbid-join";
    private Password password;
    private Password defaultPassword;
    private boolean forbidJoin;

    public DefaultAccessPointSystemAttributes(final PlatformStorage storage,
                                              final boolean failOnMissingAccessPointId) throws SerializeException, InitializationException {
        // Passes the access point device mode to the shared base, together with the storage and
        // the missing-id policy.
        super(storage, failOnMissingAccessPointId, DeviceMode.ACCESSPOINT);
    }

    @Override
    public void reload() throws SerializeException, InitializationException {
        super.reload();

        loadPassword();
        loadDefaultPassword();
        loadForbidJoin();
    }

    @Override
    public synchronized AccessPointType getDeviceType() {
        // The type is looked up from the current id on every call, so it follows any id change
        // picked up by reload.
        return AccessPointTypeMapping.getType(this.getId());
    }

    @Override
    public synchronized Password getPassword() {
        return this.password;
    }

    @Override
    public synchronized Password getDefaultPassword() {
        return this.defaultPassword;
    }

    /**
     * Rejects null before touching storage. Only the salted hash is persisted, and the field is
     * assigned only after save returns.
     */
    public synchronized void setDefaultPassword(final Password password) throws Exception {
        if (password == null) {
            throw new IllegalArgumentException();
        }
        save(SYSTEM_DEFAULT_PASSWORD, password.getSaltedHash());
        this.defaultPassword = password;
    }

    @Override
    public synchronized void setPassword(final Password password) throws Exception {
        if (password == null) {
            throw new IllegalArgumentException();
        }
        // Same order as setDefaultPassword: persist the salted hash first, then replace the cached
        // password.
        save(SYSTEM_PASSWORD, password.getSaltedHash());
        this.password = password;
    }

    private void loadPassword() throws SerializeException, InitializationException {
        Password password = load(SYSTEM_PASSWORD, Password.class);
        // A null result from storage means no password was ever saved under this key.
        if (password == null) {
            try {
                // Falls back to a password created from a fixed plain default. If creating it
                // fails, the error is wrapped in an InitializationException, so reload fails
                // instead of leaving the field null.
                password = Password.createFromPlainPassword("admin");
            } catch (final Exception exc) {
                throw new InitializationException(exc, "Could not create default password");
            }
        }
        this.password = password;
    }

    @Override
    public void loadDefaultPassword() throws SerializeException, InitializationException {
        Password password = load(SYSTEM_DEFAULT_PASSWORD, Password.class);
        // Same fallback as loadPassword, but it fills the default-password field from its own
        // storage key.
        if (password == null) {
            try {
                password = Password.createFromPlainPassword("admin");
            } catch (final Exception exc) {
                throw new InitializationException(exc, "Could not create default password");
            }
        }
        this.defaultPassword = password;
    }

    @Override
    public synchronized boolean isForbidJoin() {
        return this.forbidJoin;
    }

    public synchronized void setForbidJoin(final boolean forbidJoin) throws SerializeException {
        save(SYSTEM_FORBID_JOIN, forbidJoin);
        this.forbidJoin = forbidJoin;
    }

    private void loadForbidJoin() {
        try {
            final Boolean forbidJoinObject = load(SYSTEM_FORBID_JOIN, Boolean.class);
            // A missing stored value reads as false, so joining is allowed unless it was
            // explicitly forbidden.
            this.forbidJoin = (forbidJoinObject != null) ? forbidJoinObject.booleanValue() : false;
        } catch (final SerializeException exc) {
            this.forbidJoin = false;
        }
    }

    @Override
    public String getDeviceTypeName() {
        return getDeviceType().getDeviceName();
    }

    @Override
    public String getDefaultHostname() {
        return createDefaultHostname(this.getId());
    }

    public static String createDefaultHostname(final int accessPointId) {
        // For example, id 12 gives "ap-12". An id of 0 or any negative id gets the fixed fallback
        // name instead.
        if (accessPointId > 0) {
            return String.format("ap-%d", accessPointId);
        } else {
            return "imagotag-ap";
        }
    }
}
