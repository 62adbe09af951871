/*
 * Builds the service status of an access point in thin mode by delegating all work to an
 * AccessPointBaseServiceStatusUpdater. The constructor adapts the thin AP configuration into
 * TCPAccessPointSettings and passes it into a ThinAPVisibilityContext, together with the SLOT_ONLY
 * daemon display and the ONLINE connection status. The updater subclass assembles each status from
 * common, JVM and thin-AP-specific properties plus problems. The channel status and daemon info
 * providers reach the updater through setters, and updateServiceStatus stamps each update with the
 * current time.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.tcp.TCPAccessPointSettings;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.config.accesspoint.ThinAPConfiguration;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.toolkit.InitializationException;

import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * Data listener of an access point in thin mode: the label protocol runs on a controller, so only
 * the service status with the daemon's slot channel state is kept here.
 */
public class AccessPointBasicCommonDataListener implements AccessPointCommonDataListener {

    private final AccessPointBaseServiceStatusUpdater serviceStatusUpdater;

    public AccessPointBasicCommonDataListener(AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes,
            AccessPointRuntimeConfiguration runtimeConfiguration) throws InitializationException {
        final ThinAPConfiguration thinAP = configurationManager.getThinAPConfiguration();
        // These settings query the captured ThinAPConfiguration on every call; Boolean.TRUE.equals
        // turns a null flag into false.
        TCPAccessPointSettings settings = new TCPAccessPointSettings() {
            // These two settings are fixed to false, whatever the thin AP configuration holds.
            @Override
            public boolean lancomUseTcpThinMode() {
                return false;
            }

            @Override
            public boolean lancomUseTcpThinOutboundMode() {
                return false;
            }

            @Override
            public boolean useThinMode() {
                return Boolean.TRUE.equals(thinAP.isModeEnabled());
            }

            @Override
            public boolean accessPointsUseOutboundMode() {
                return Boolean.TRUE.equals(thinAP.isOutboundModeEnabled());
            }

            @Override
            public String accessPointControllerAddress() {
                return thinAP.getApcAddress();
            }

            @Override
            public int accessPointControllerPort() {
                return thinAP.getApcPort();
            }
        };
        this.serviceStatusUpdater = new AccessPointBaseServiceStatusUpdater(configurationManager, systemAttributes, runtimeConfiguration,
                new ThinAPVisibilityContext(CommDaemonStatusDisplay.SLOT_ONLY, settings), ConnectionStatus.ONLINE) {
            @Override
            protected ServiceStatus createServiceStatus(DateTime now) {
                ServiceStatus status = new ServiceStatus();
                addCommonProperties(status, configurationManager.getWirelessConfiguration().getWirelessChannel(), envPropertiesHolder.get(), now);
                addJVMProperties(status, envPropertiesHolder.get(), now);
                addThinAP20SpecificProperties(status);
                addProblems(status, now);
                return status;
            }
        };
    }

    /**
     * The constructor sets neither provider, so callers pass both in after construction.
     */
    public void setChannelStatusProvider(ChannelStatusProvider channelStatusProvider) {
        serviceStatusUpdater.setChannelStatusProvider(channelStatusProvider);
    }

    public void setDaemonInfoProvider(DaemonInfoProvider daemonInfoProvider) {
        serviceStatusUpdater.setDaemonInfoProvider(daemonInfoProvider);
    }

    @Override
    public Document getServiceStatusDocument() {
        return serviceStatusUpdater.getServiceStatusDocument();
    }

    @Override
    public ServiceStatus getServiceStatus() {
        return serviceStatusUpdater.getServiceStatus();
    }

    @Override
    public void updateServiceStatus(boolean fullUpdate) {
        // The timestamp is taken here, so each update uses the moment it was requested.
        serviceStatusUpdater.update(fullUpdate, DateTime.now());
    }

    @Override
    public EnvironmentProperties getEnvironmentProperties() {
        return serviceStatusUpdater.getEnvironmentProperties();
    }
}
