/*
 * Keeps a service status as a value and as a DOM document, updates it fully or partly at a given
 * time, and exposes environment properties.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.core.ServiceStatus;

import org.joda.time.DateTime;
import org.w3c.dom.Document;

public interface ServiceStatusUpdater {

    Document getServiceStatusDocument();

    ServiceStatus getServiceStatus();

    void update(boolean fullUpdate, DateTime now);

    EnvironmentProperties getEnvironmentProperties();
}
