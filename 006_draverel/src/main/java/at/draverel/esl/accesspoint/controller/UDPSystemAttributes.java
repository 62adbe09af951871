/*
 * Holds the system attributes of an access point run by the controller, in memory only: the id
 * given at construction, a current and a default password, and the join flag. The device type, its
 * name and the default hostname are all derived from the id. The device mode is always
 * ACCESSPOINT.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.DefaultAccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.DeviceMode;
import at.draverel.esl.core.accesspoint.AccessPointType;
import at.draverel.esl.core.accesspoint.AccessPointTypeMapping;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.security.Password;

/**
 * Stand-in for the access point platform's system attributes, for an access point run by the
 * controller: the configured id and attributes kept in memory for as long as it runs (password
 * "admin" until changed, join allowed).
 */
public class UDPSystemAttributes implements AccessPointSystemAttributes {

    private final int accessPointId;
    /**
     * Volatile, so a password or join flag set on one thread is seen by readers on other threads
     * without locking.
     */
    private volatile Password password;
    private volatile Password defaultPassword;
    private volatile boolean forbidJoin;

    public UDPSystemAttributes(int accessPointId) throws InitializationException {
        this.accessPointId = accessPointId;
        // Must run before password is assigned, because the current password starts out as the
        // default one.
        loadDefaultPassword();
        password = defaultPassword;
    }

    @Override
    public int getId() {
        return accessPointId;
    }

    @Override
    public DeviceMode getDeviceMode() {
        return DeviceMode.ACCESSPOINT;
    }

    @Override
    public String getSerial() {
        return "";
    }

    @Override
    public String getRevision() {
        return "";
    }

    @Override
    public AccessPointType getDeviceType() {
        return AccessPointTypeMapping.getType(accessPointId);
    }

    @Override
    public String getDeviceTypeName() {
        return getDeviceType().getDeviceName();
    }

    @Override
    public String getDefaultHostname() {
        return DefaultAccessPointSystemAttributes.createDefaultHostname(accessPointId);
    }

    @Override
    public Password getPassword() {
        return password;
    }

    @Override
    public Password getDefaultPassword() {
        return defaultPassword;
    }

    @Override
    public void setPassword(Password password) {
        // Rejects null, so the current password cannot be cleared.
        if (password == null) {
            throw new IllegalArgumentException();
        }
        this.password = password;
    }

    @Override
    public void loadDefaultPassword() throws InitializationException {
        try {
            // Calling this again replaces only the default password; a password set through
            // setPassword stays in place.
            defaultPassword = Password.createFromPlainPassword("admin");
        } catch (Exception exc) {
            // Any failure to create the password becomes an InitializationException, which the
            // constructor passes on.
            throw new InitializationException(exc, "Could not create default password");
        }
    }

    @Override
    public boolean isForbidJoin() {
        return forbidJoin;
    }

    @Override
    public void setForbidJoin(boolean forbidJoin) {
        this.forbidJoin = forbidJoin;
    }
}
