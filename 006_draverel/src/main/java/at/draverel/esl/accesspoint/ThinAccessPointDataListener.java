/*
 * Adds nothing to AccessPointDataListener except a private constructor. Instances therefore come
 * only from createForUDPAccessPoint, which passes its four arguments unchanged to the superclass
 * constructor.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.toolkit.InitializationException;

/**
 * The data listener of an access point the access point controller runs for a thin access point.
 */
public class ThinAccessPointDataListener extends AccessPointDataListener {

    private ThinAccessPointDataListener(AccessPoint accessPoint, AccessPointConfigurationManager configurationManager,
            AccessPointSystemAttributes systemAttributes, AccessPointRuntimeConfiguration runtimeConfiguration) throws InitializationException {
        super(accessPoint, configurationManager, systemAttributes, runtimeConfiguration);
    }

    /**
     * An InitializationException thrown by the superclass setup propagates to the caller, and no
     * instance is returned.
     */
    public static ThinAccessPointDataListener createForUDPAccessPoint(AccessPoint accessPoint, AccessPointConfigurationManager configurationManager,
            AccessPointSystemAttributes systemAttributes, AccessPointRuntimeConfiguration runtimeConfiguration) throws InitializationException {
        return new ThinAccessPointDataListener(accessPoint, configurationManager, systemAttributes, runtimeConfiguration);
    }
}
