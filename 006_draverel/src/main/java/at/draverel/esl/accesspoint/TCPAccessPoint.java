/*
 * Builds a TCP access point and wires its parts together. The constructor creates the shared
 * AccessPoint with its configuration manager, request queue and data listener, starts a periodic
 * task executor and an HTTP server, then starts slot pipeline processing, a wireless transmitter
 * and a reply receiver that hands binary replies to that transmitter. Components added to the
 * shutdownables set are stopped together by shutdown(), which also runs when construction fails.
 * restartSlotPipelineProcessing swaps the pipeline, processing and transmitter under the same lock
 * and repoints the reply receiver and the module at the new instances. The running flag turns true
 * only after every constructor step has succeeded.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.controller.TCPConfigurationStorage;
import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.esl.accesspoint.controller.UDPBackendControl;
import at.draverel.esl.accesspoint.controller.UDPSystemAttributes;
import at.draverel.esl.accesspoint.controller.tcp.server.APCProviderHolder;
import at.draverel.esl.accesspoint.http.AccessPointHttpServer;
import at.draverel.esl.accesspoint.mode.AccessPointMode;
import at.draverel.esl.accesspoint.mode.AccessPointThinMode;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.accesspoint.tcp.AccessPointSettingsReceiver;
import at.draverel.esl.accesspoint.tcp.TCPAccessPointSettings;
import at.draverel.esl.accesspoint.tcp.TCPSlotPipelineProcessing;
import at.draverel.esl.accesspoint.tcp.TCPWirelessTransmitter;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.DefaultPeriodicTasksExecutor;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.accesspoint.AccessPointProtocol;
import at.draverel.esl.core.accesspoint.AccessPointType;
import at.draverel.esl.core.accesspoint.AccessPointTypeMapping;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * Access point that uses TCP to transmit slot packets.
 * 
 */
public class TCPAccessPoint implements Shutdownable, AccessPointIF, AccessPointSettingsReceiver {
    private static final ESLLogger logger = ESLLogger.getLogger(TCPAccessPoint.class);

    private final ThinAccessPointConfiguration configuration;
    /**
     * Wraps the given configuration and backs the configuration manager built in the constructor,
     * so updateChannel and updateMaxAllowedWindowSize change what that manager works with.
     */
    private final TCPConfigurationStorage       configurationStorage;

    private final AccessPointConnectionManager connectionManager;
    private final AccessPoint                  accessPoint;
    private final AccessPointModule            accessPointModule;
    /**
     * Every component here is stopped by shutdown(); the set is also the lock that keeps
     * shutdown() and restartSlotPipelineProcessing from interleaving. As a HashSet it stops
     * components in no fixed order, not in the order they were added.
     */
    private final Set<Shutdownable>            shutdownables = new HashSet<Shutdownable>();
    /**
     * Set true only as the last step of a successful constructor and false at the end of
     * shutdown().
     */
    private boolean                            running       = false;

    /**
     * These three are volatile because restartSlotPipelineProcessing replaces them while other
     * threads may read them through the getters.
     */
    private volatile TCPReplyReceiver        replyReceiver;
    private volatile TCPWirelessTransmitter  wirelessTransmitter;
    private volatile TCPSlotPipelineProcessing slotPipelineProcessing;

    private ThinAccessPointDataListener accessPointDataListener;
    private AccessPointService          thinAccessPointService;
    /**
     * Stays null until setProviderHolder is called after construction.
     */
    private APCProviderHolder         providerHolder;

    public TCPAccessPoint(AccessPointConnectionManager connectionManager,
                          ThinAccessPointConfiguration configuration,
                          WirelessChannel channel,
                          TCPAccessPointSettings tcpAPSettings) throws InitializationException {
        this.connectionManager = connectionManager;
        this.configuration = configuration;
        // Created before the try block so the configuration manager and later window-size and
        // channel updates share this one instance.
        configurationStorage = new TCPConfigurationStorage(configuration);

        try {
            Info info = Info.load(AccessPointIF.class);
            AccessPointBackendControl backendControl = new UDPBackendControl();
            AccessPointConfigurationManager configurationManager = new AccessPointConfigurationManager(backendControl,
                                                                                                      configurationStorage);
            AccessPointSystemAttributes systemAttributes = new UDPSystemAttributes(configuration.getAccessPointId());
            AccessPointRuntimeConfiguration runtimeConfiguration = new AccessPointRuntimeConfiguration(
                                                                                                       info,
                                                                                                       configuration.getRemotePort(),
                                                                                                       false,
                                                                                                       false);
            RequestQueue requestQueue = new RequestQueue();

            accessPoint = new AccessPoint(configurationManager,
                                          systemAttributes,
                                          runtimeConfiguration,
                                          requestQueue,
                                          true);
            accessPointDataListener = ThinAccessPointDataListener.createForTCPAccessPoint(accessPoint,
                                                                                          configurationManager,
                                                                                          systemAttributes,
                                                                                          runtimeConfiguration,
                                                                                          tcpAPSettings);

            // Lets task-queue updates from the request queue reach the data listener's service
            // status listener.
            requestQueue.registerUpdateTaskQueueListener(accessPointDataListener.getServiceStatusListener());

            // Anonymous subclass that fixes the executor's reload time at 10000.
            DefaultPeriodicTasksExecutor taskExecutor = new DefaultPeriodicTasksExecutor() {
                @Override
                public long getReloadTime() {
                    return 10000L;
                }
            };
            // All processing tasks are added before taskExecutor.start() further down.
            taskExecutor.addProcessingTask(new AccessPointMSPStatusTask(accessPointDataListener,
                                                                        configurationManager));
            taskExecutor.addProcessingTask(new SendBroadcastTask(accessPointDataListener,
                                                                 configurationManager,
                                                                 systemAttributes,
                                                                 runtimeConfiguration));
            taskExecutor.addProcessingTask(new TimeoutUpdateTasks(accessPointDataListener, requestQueue));
            taskExecutor.addProcessingTask(new TimeoutLabelEvents(accessPointDataListener));
            taskExecutor.addProcessingTask(new UpdateServiceStatusTask(accessPointDataListener));
            taskExecutor.addProcessingTask(new TimeoutRoamingTableTask(accessPoint));
            taskExecutor.addProcessingTask(new UpdateRegisteredLabelDocumentTask(accessPointDataListener.getServiceStatusListener()));

            AccessPointHttpServer httpServer = new AccessPointHttpServer(accessPoint,
                                                                         AccessPointMode.createOnServer(true,
                                                                                                        AccessPointThinMode.TCP),
                                                                         accessPointDataListener,
                                                                         requestQueue,
                                                                         backendControl,
                                                                         configurationManager,
                                                                         systemAttributes,
                                                                         runtimeConfiguration,
                                                                         null);
            configuration.getServerConfiguration().startServer(httpServer);
            // Registered so shutdown() reaches the deregistrator, which holds both the HTTP server
            // and the server configuration it was started on.
            shutdownables.add(new HttpHandlerDeregistrator(httpServer,
                                                           configuration.getServerConfiguration()));

            taskExecutor.start();

            // The pipeline and the SoftSynchronizer are shared by the processing and the
            // transmitter below, so both must receive the same instances;
            // restartSlotPipelineProcessing repeats this same order.
            SlotPipeline slotPipeline = new SlotPipeline(16);
            SoftSynchronizer softSynchronizer = new SoftSynchronizer(accessPoint.getAccessPointId());
            slotPipelineProcessing = new TCPSlotPipelineProcessing(accessPoint, slotPipeline, softSynchronizer);
            slotPipelineProcessing.startProcessingThread();
            shutdownables.add(slotPipelineProcessing);

            // accessPoint fills two parameters, and this is passed so the transmitter can reach
            // the AccessPointSettingsReceiver methods of this object.
            wirelessTransmitter = new TCPWirelessTransmitter(slotPipeline,
                                                             slotPipelineProcessing,
                                                             softSynchronizer,
                                                             accessPoint,
                                                             configuration.getAccessPointId(),
                                                             connectionManager,
                                                             accessPoint,
                                                             new SlotIdReaderStrategy(accessPoint),
                                                             this);
            shutdownables.add(wirelessTransmitter);

            // The module keeps the pipeline, which is why a restart has to hand it the new one
            // through setSlotPipeline.
            accessPointModule = new AccessPointModule(slotPipeline,
                                                      accessPoint,
                                                      taskExecutor,
                                                      httpServer);
            shutdownables.add(accessPointModule);
            // The receiver sends binary replies to this transmitter until a restart sets another.
            replyReceiver = new TCPReplyReceiver(wirelessTransmitter);
            replyReceiver.start();
            shutdownables.add(replyReceiver);

            // Must run after accessPointModule is assigned, since updateFirmaware reads the access
            // point from it; the version stays UNDEFINED until another value is set.
            updateFirmaware(Version.UNDEFINED);

            EnvironmentProperties environmentProperties = new EnvironmentProperties(false);
            ServiceAddress localServiceAddress = configuration.getServerConfiguration().createServiceAddress(false,
                                                                                                             environmentProperties.getIPAddress());
            ServiceAddress remoteServiceAddress = null;
            // The remote address is built unless thin mode is on and the ID maps to SIMULATED; a
            // simulated access point in thin mode therefore passes a null remote address to the
            // service.
            if (!tcpAPSettings.useThinMode() || AccessPointTypeMapping.getType(configuration.getAccessPointId()) != AccessPointType.SIMULATED) {
                remoteServiceAddress = new ServiceAddress(false,
                                                          configuration.getRemoteAddress(),
                                                          configuration.getRemotePort());
            }
            thinAccessPointService = new ThinAccessPointService(localServiceAddress,
                                                                remoteServiceAddress,
                                                                accessPoint,
                                                                accessPointDataListener,
                                                                requestQueue,
                                                                AccessPointProtocol.THIN_TCP);
            // Reached only when no step above threw.
            running = true;
        } catch (InitializationException ie) {
            // Stops whatever was already added to shutdownables; an InitializationException is
            // rethrown unchanged, while any other exception is wrapped in one.
            shutdown();
            throw ie;
        } catch (Exception exc) {
            shutdown();
            throw new InitializationException(exc);
        }
    }

    public TCPReplyReceiver getReplyReceiver() {
        return replyReceiver;
    }

    public void setChannelStatusProvider(ChannelStatusProvider channelStatusProvider) {
        // Forwards to the data listener, which must already exist; setProviderHolder uses this.
        accessPointDataListener.setChannelStatusProvider(channelStatusProvider);
    }

    public void setDaemonInfoProvider(DaemonInfoProvider daemonInfoProvider) {
        accessPointDataListener.setDaemonInfoProvider(daemonInfoProvider);
    }

    /**
     * Shuts down the current {@link SlotPipeline} processing and wireless
     * transmitter and replaces them with fresh instances working on a new
     * pipeline.
     */
    public void restartSlotPipelineProcessing() {
        // Old processing and transmitter are shut down and removed before new ones are created on
        // a fresh pipeline and synchronizer, all while holding the lock so shutdown() cannot
        // iterate a half-updated set.
        synchronized (shutdownables) {
            slotPipelineProcessing.shutdown();
            shutdownables.remove(slotPipelineProcessing);
            wirelessTransmitter.shutdown();
            shutdownables.remove(wirelessTransmitter);
            SlotPipeline slotPipeline = new SlotPipeline(16);
            SoftSynchronizer softSynchronizer = new SoftSynchronizer(accessPoint.getAccessPointId());
            slotPipelineProcessing = new TCPSlotPipelineProcessing(accessPoint, slotPipeline, softSynchronizer);
            slotPipelineProcessing.startProcessingThread();
            wirelessTransmitter = new TCPWirelessTransmitter(slotPipeline,
                                                             slotPipelineProcessing,
                                                             softSynchronizer,
                                                             accessPoint,
                                                             configuration.getAccessPointId(),
                                                             connectionManager,
                                                             accessPoint,
                                                             new SlotIdReaderStrategy(accessPoint),
                                                             this);
            shutdownables.add(slotPipelineProcessing);
            shutdownables.add(wirelessTransmitter);
            // The reply receiver stays, as the dispatcher hands packets to it, and passes binary
            // replies to the new transmitter.
            replyReceiver.setTransmitter(wirelessTransmitter);
            // Without this the module would keep the pipeline of the shut-down processing.
            accessPointModule.setSlotPipeline(slotPipeline);
        }
    }

    @Override
    public void shutdown() {
        logger.info("Shuting down TCP AccessPoint.");
        // Same lock as restartSlotPipelineProcessing. If one component's shutdown throws, the
        // remaining ones are skipped and running stays true.
        synchronized (shutdownables) {
            for (Shutdownable shutdownable : shutdownables) {
                shutdownable.shutdown();
            }
        }
        running = false;
    }

    @Override
    public ThinAccessPointConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public void updateChannel(WirelessChannel channel) {
        // The channel goes into the configuration storage that backs the configuration manager.
        configurationStorage.setWirelessChannel(channel);
    }

    @Override
    public void setConnectionStatus(ConnectionStatus status) {
        accessPointDataListener.updateConnectionStatus(status);
    }

    public AccessPointService getAccessPointService() {
        return thinAccessPointService;
    }

    public TCPWirelessTransmitter getWirelessTransmitter() {
        return wirelessTransmitter;
    }

    public void updateFirmaware(Version firmwareVersion) {
        accessPointModule.getAccessPoint().setFirmwareVersion(firmwareVersion);
    }

    public void updateMaxAllowedWindowSize(int maxAllowedWindowSize) {
        // Only 1 to 14 inclusive are stored: 14 is applied, while 0 or 15 are logged as invalid
        // and the stored size stays unchanged.
        if (maxAllowedWindowSize > 0 && maxAllowedWindowSize <= 14) {
            logger.info("Setting window size to: %d", maxAllowedWindowSize);
            configurationStorage.setWindowSize(maxAllowedWindowSize);
        } else {
            logger.warn("Got invalid max allowed window size, ignoring it!");
        }
    }

	public APCProviderHolder getProviderHolder() {
		return providerHolder;
	}

	public void setProviderHolder(APCProviderHolder holderStore) {
		// The holder is passed to the data listener as both channel status provider and daemon
		// info provider, so it must serve both roles.
		providerHolder = holderStore;
		
		setChannelStatusProvider(providerHolder);
		setDaemonInfoProvider(providerHolder);
	}
}
