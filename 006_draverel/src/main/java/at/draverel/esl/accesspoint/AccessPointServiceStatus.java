/*
 * Holds one ServiceStatus that an access point reported, in a final field that is set once at
 * construction and only read afterwards.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ServiceStatus;

/**
 * A service status an access point reported.
 */
public class AccessPointServiceStatus {

    private final ServiceStatus serviceStatus;

    public AccessPointServiceStatus(ServiceStatus serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }
}
