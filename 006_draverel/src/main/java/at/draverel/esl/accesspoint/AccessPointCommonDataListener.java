package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.core.ServiceStatus;

import org.w3c.dom.Document;

/**
 * What every access point data listener gives, thin or thick: the service status.
 */
public interface AccessPointCommonDataListener {

    /**
     * Null before the first update.
     */
    Document getServiceStatusDocument();

    ServiceStatus getServiceStatus();

    void updateServiceStatus(boolean fullUpdate);

    EnvironmentProperties getEnvironmentProperties();
}
