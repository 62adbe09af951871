package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.esl.core.ConnectionStatus;

/**
 * An access point the access point controller runs for a configured thin access point.
 */
public interface AccessPointIF {

    ThinAccessPointConfiguration getConfiguration();

    boolean isRunning();

    void setConnectionStatus(ConnectionStatus status);
}
