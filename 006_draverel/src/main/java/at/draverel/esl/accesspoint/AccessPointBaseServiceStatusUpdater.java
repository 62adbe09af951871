/*
 * Builds a snapshot of the access point's state and keeps it as both an object and an XML Document
 * for readers on other threads. Each update call optionally refreshes the environment properties,
 * asks the subclass for a fresh status, then serializes it. Subclasses assemble that status from
 * shared helpers covering network and identity data, version and wireless settings, JVM figures,
 * communication daemon state and problems reported within the last five minutes. The daemon state
 * comes from providers that may be injected after construction and are treated as absent while
 * null.
 */
package at.draverel.esl.accesspoint;

import at.draverel.Pair;
import at.draverel.esl.accesspoint.tcp.TCPAccessPointSettings;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.EnvironmentPropertiesHolder;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.xml.ServiceStatusXMLSerializer;
import at.draverel.toolkit.ConversionUtils;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.SystemInfo;
import at.draverel.toolkit.datetime.ReadableTimeFormatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.DateTime;
import org.w3c.dom.Document;

public abstract class AccessPointBaseServiceStatusUpdater implements ServiceStatusUpdater {

    /**
     * Supplies start and current up time for the service-uptime property.
     */
    protected final AccessPointUpTimeParser upTimeParser = new AccessPointUpTimeParser();
    /**
     * Maps each problem to its latest report time; the concurrent map lets other threads add
     * entries while addProblems iterates without a ConcurrentModificationException.
     */
    protected final Map<AccessPointProblem, DateTime> problems = new ConcurrentHashMap<>();

    protected final ServiceStatusXMLSerializer xmlServiceStatus = new ServiceStatusXMLSerializer();
    protected final EnvironmentPropertiesHolder envPropertiesHolder = new EnvironmentPropertiesHolder();

    protected final AccessPointConfigurationManager configurationManager;
    protected final AccessPointSystemAttributes systemAttributes;
    protected final AccessPointRuntimeConfiguration runtimeConfiguration;
    protected final ThinAPVisibilityContext thinAPContext;

    // may be updated by other threads
    protected volatile ConnectionStatus connectionStatus;
    /**
     * Supplies the Java runtime version for addJVMProperties.
     */
    protected volatile SystemInfo systemInfo = new SystemInfo();
    protected volatile ServiceStatus serviceStatus;
    /**
     * Replaced together with serviceStatus on each update, but in two separate writes, so a reader
     * between them can see the new status beside the previous document.
     */
    protected volatile Document serviceStatusDocument;

    // may be set later
    protected volatile ChannelStatusProvider channelStatusProvider;
    protected volatile DaemonInfoProvider daemonInfoProvider;

    public AccessPointBaseServiceStatusUpdater(AccessPointConfigurationManager configurationManager,
                                                AccessPointSystemAttributes systemAttributes,
                                                AccessPointRuntimeConfiguration runtimeConfiguration, ThinAPVisibilityContext thinAPContext,
                                                ConnectionStatus initialStatus) throws InitializationException {
        this.connectionStatus = initialStatus;
        this.configurationManager = configurationManager;
        this.systemAttributes = systemAttributes;
        this.runtimeConfiguration = runtimeConfiguration;
        this.thinAPContext = thinAPContext;
    }

    public void setChannelStatusProvider(ChannelStatusProvider channelStatusProvider) {
        this.channelStatusProvider = channelStatusProvider;
    }

    public void setDaemonInfoProvider(DaemonInfoProvider daemonInfoProvider) {
        this.daemonInfoProvider = daemonInfoProvider;
    }

    @Override
    public Document getServiceStatusDocument() {
        // Null until the first update has run.
        return serviceStatusDocument;
    }

    @Override
    public ServiceStatus getServiceStatus() {
        return serviceStatus;
    }

    @Override
    public void update(boolean fullUpdate, DateTime now) {
        if (fullUpdate) {
            envPropertiesHolder.update();
        }
        updateServiceStatusDocument(now);
    }

    @Override
    public EnvironmentProperties getEnvironmentProperties() {
        return envPropertiesHolder.get();
    }

    protected void addCommonProperties(ServiceStatus serviceStatus, WirelessChannel channel, EnvironmentProperties envProperties, DateTime now) {
        serviceStatus.setProperty("ip-address", envProperties.getIPAddress());
        serviceStatus.setProperty("mac-address", envProperties.getMacAddress());
        serviceStatus.setProperty("netmask", envProperties.getSubnetMask());
        serviceStatus.setProperty("broadcast", envProperties.getBroadcast());
        serviceStatus.setProperty("os-type", envProperties.getOperatingSystem());
        serviceStatus.setProperty("uuid", envProperties.getUUID());
        serviceStatus.setProperty("adapter-name", envProperties.getAdapterName());

        // Host name comes from the network configuration, not from the environment properties used
        // above.
        serviceStatus.setProperty("hostname", this.configurationManager.getNetworkConfiguration().getHostName());

        serviceStatus.setProperty("device-type", this.systemAttributes.getDeviceType().getDeviceName());
        serviceStatus.setProperty("device-mode", this.systemAttributes.getDeviceMode().name());
        serviceStatus.setProperty("id", Integer.toString(this.systemAttributes.getId()));
        serviceStatus.setProperty("ssl-verify-client-certificates", String.valueOf(this.configurationManager.getSSLConfiguration().isVerifyClientCertificates()));
        serviceStatus.setProperty("version", this.runtimeConfiguration.getInfo().getVersion().toString());
        serviceStatus.setProperty("build", this.runtimeConfiguration.getInfo().getVersion().getBuild());
        serviceStatus.setProperty("kernel-version", this.runtimeConfiguration.getKernelVersion().toString());
        serviceStatus.setProperty("kernel-build", this.runtimeConfiguration.getKernelVersion().getBuild());
        serviceStatus.setProperty("bootloader-version", this.runtimeConfiguration.getBootLoaderVersion().toString());
        serviceStatus.setProperty("bootloader-build", this.runtimeConfiguration.getBootLoaderVersion().getBuild());
        serviceStatus.setProperty("bootscript-version", this.runtimeConfiguration.getBootScriptVersion().toString());
        serviceStatus.setProperty("bootscript-build", this.runtimeConfiguration.getBootScriptVersion().getBuild());
        serviceStatus.setProperty("busybox-version", this.runtimeConfiguration.getBusyboxVersion().toString());
        serviceStatus.setProperty("serial", this.systemAttributes.getSerial());
        serviceStatus.setProperty("firmware-version", this.runtimeConfiguration.getFirmwareVersion().toString());
        serviceStatus.setProperty("extended-version", this.runtimeConfiguration.getFirmwareVersion().getBuild());
        // there is no difference between hardware version and revision, both are reported
        serviceStatus.setProperty("hardware-version", this.systemAttributes.getRevision());
        serviceStatus.setProperty("hardware-revision", this.systemAttributes.getRevision());
        serviceStatus.setProperty("status", connectionStatus.toString());
        // A null channel is reported as an empty string rather than failing.
        serviceStatus.setProperty("channel", channel != null ? String.valueOf(channel.getChannelId()) : "");
        serviceStatus.setProperty("rf-power-mode", this.configurationManager.getWirelessConfiguration().getRadioOutputPowerLevel().name());
        serviceStatus.setProperty("window-size", this.configurationManager.getWirelessConfiguration().getWindowSize());
        serviceStatus.setProperty("compliant-mode", this.configurationManager.getWirelessConfiguration().isFCCCompliant());
        serviceStatus.setProperty("forbid-join", String.valueOf(this.systemAttributes.isForbidJoin()));

        // Uses the caller's time rather than reading the clock, so the reported time matches the
        // reference time used for problem filtering.
        serviceStatus.setProperty("time", now);
        // Elapsed text between the parser's start-up time and its current up time.
        serviceStatus.setProperty("service-uptime", ReadableTimeFormatter.printElapsedTime(upTimeParser.getStartUpTime(), upTimeParser.getCurrentUpTime()));

        // Maps the flag to "true" or "false"; the last argument is the text a null Boolean would
        // produce.
        serviceStatus.setProperty("auto-config", BooleanUtils.toString(this.configurationManager.getAutoConfiguration().isEnabled(), "true", "false", ""));
    }

    protected void addJVMProperties(ServiceStatus serviceStatus, EnvironmentProperties envProperties, DateTime now) {
        serviceStatus.setProperty("java-runtime-version", this.systemInfo.getJavaRuntimeVersion());
        serviceStatus.setProperty("java-gc", envProperties.getGarbageCollector());
        // Values come from the JVM Runtime and are converted from bytes to megabytes.
        serviceStatus.setProperty("max-memory", ConversionUtils.toMegaByte(Runtime.getRuntime().maxMemory()));
        serviceStatus.setProperty("free-memory", ConversionUtils.toMegaByte(Runtime.getRuntime().freeMemory()));
        serviceStatus.setProperty("total-memory", ConversionUtils.toMegaByte(Runtime.getRuntime().totalMemory()));
        // activeCount is an estimate covering the current thread's group only.
        serviceStatus.setProperty("threads", String.valueOf(Thread.activeCount()));
    }

    /**
     * With display NONE, only thinap-mode=false is written. Otherwise the status starts as
     * OFFLINE. Under FULL, a CONNECTED control channel gives OPERATING if the slot endpoint is
     * empty and CONNECTED if it is not, and the endpoint is always written. Any other display
     * gives CONNECTED only when the slot endpoint is non-empty. The provider's endpoint must be
     * non-null because isEmpty is called on it.
     */
    protected void addThinAP20SpecificProperties(ServiceStatus serviceStatus) {
        CommDaemonStatusDisplay daemonDisplay = this.thinAPContext.getDaemonStatusDisplay();
        if (daemonDisplay != CommDaemonStatusDisplay.NONE) {
            String daemonStatus = "OFFLINE";

            if (channelStatusProvider != null) {
                String slotRemoteEndpoint = channelStatusProvider.getSlotChannelRemoteEndpoint();
                if (daemonDisplay == CommDaemonStatusDisplay.FULL) {
                    if (channelStatusProvider.getControlChannelStatus() == ChannelStatus.CONNECTED) {
                        daemonStatus = slotRemoteEndpoint.isEmpty() ? "OPERATING" : "CONNECTED";
                    }
                    serviceStatus.setProperty("comm-daemon-remote-endpoint", slotRemoteEndpoint);
                } else {
                    if (!slotRemoteEndpoint.isEmpty()) {
                        daemonStatus = "CONNECTED";
                    }
                }
            } else {
                // Keeps the endpoint property present under FULL even without a provider, so
                // readers always find the key.
                if (daemonDisplay == CommDaemonStatusDisplay.FULL) {
                    serviceStatus.setProperty("comm-daemon-remote-endpoint", "");
                }
            }
            serviceStatus.setProperty("comm-daemon-status", daemonStatus);

            // Version and device type come as one pair from the provider; without a provider both
            // are reported empty.
            if (daemonInfoProvider != null) {
                Pair<String, String> daemonData = daemonInfoProvider.getVersionAndDeviceType();
                serviceStatus.setProperty("comm-daemon-version", daemonData.getFirst());
                serviceStatus.setProperty("comm-daemon-device-type", daemonData.getSecond());
            } else {
                serviceStatus.setProperty("comm-daemon-version", "");
                serviceStatus.setProperty("comm-daemon-device-type", "");
            }

            // thinap-mode is true only under SLOT_ONLY; FULL and NONE both report false.
            if (daemonDisplay == CommDaemonStatusDisplay.SLOT_ONLY) {
                serviceStatus.setProperty("thinap-mode", true);
                // uses the initial settings
                TCPAccessPointSettings tcpApSettings = this.thinAPContext.getInitialTcpApSettings();
                boolean outboundModeEnabled = tcpApSettings.accessPointsUseOutboundMode();
                serviceStatus.setProperty("outbound-mode", outboundModeEnabled);
                // Controller address and port are written only in outbound mode, and are otherwise
                // absent from the status.
                if (outboundModeEnabled) {
                    serviceStatus.setProperty("apc-address", tcpApSettings.accessPointControllerAddress());
                    serviceStatus.setProperty("apc-port", tcpApSettings.accessPointControllerPort());
                }
            } else {
                serviceStatus.setProperty("thinap-mode", false);
            }
        } else {
            serviceStatus.setProperty("thinap-mode", false);
        }
    }

    /**
     * A problem counts while its report time plus five minutes is still after now. For a problem
     * reported at time t, a check at t+4m59s includes it and a check at exactly t+5m does not.
     * Entries are only read here and never removed, so old problems stay in the map but drop out
     * of the status.
     */
    protected void addProblems(ServiceStatus serviceStatus, DateTime now) {
        // determine the problems this access point has had within the last 5 minutes
        for (Map.Entry<AccessPointProblem, DateTime> entry : this.problems.entrySet()) {
            AccessPointProblem problem = entry.getKey();
            DateTime reportTime = entry.getValue();
            if (reportTime.plusMinutes(5).isAfter(now)) {
                serviceStatus.addProblem(problem.toProblem());
            }
        }
    }

    protected void updateServiceStatusDocument(DateTime now) {
        // create a new service status object
        this.serviceStatus = createServiceStatus(now);
        // create a new document with the service status object contents
        this.serviceStatusDocument = xmlServiceStatus.toXML(this.serviceStatus);
    }

    /**
     * Called on every update with the caller's time; implementations combine the helper methods
     * above to build a new status.
     */
    protected abstract ServiceStatus createServiceStatus(DateTime now);
}
