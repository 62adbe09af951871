package at.draverel.esl.admin.platform;

import at.draverel.esl.admin.platform.config.DeviceMode;
import at.draverel.esl.core.accesspoint.AccessPointType;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.security.Password;
import at.draverel.toolkit.xml.SerializeException;

/**
 * Fixed attributes of an access point (id, device type, serial, revision) and the ones kept in the
 * platform storage (password, forbid-join).
 */
public interface AccessPointSystemAttributes {

    int getId();

    DeviceMode getDeviceMode();

    String getSerial();

    String getRevision();

    AccessPointType getDeviceType();

    String getDeviceTypeName();

    String getDefaultHostname();

    Password getPassword();

    Password getDefaultPassword();

    void setPassword(Password password) throws Exception;

    void loadDefaultPassword() throws SerializeException, InitializationException;

    boolean isForbidJoin();

    void setForbidJoin(boolean forbidJoin) throws SerializeException;
}
