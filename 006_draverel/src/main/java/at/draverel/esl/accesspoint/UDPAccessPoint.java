/*
 * Runs one access point that talks to its hardware over UDP: the constructor wires an AccessPoint
 * core to a configuration manager, a periodic task executor, an HTTP server and a slot pipeline,
 * starts them, and records each part that needs stopping. Incoming datagrams go to
 * receivedMessage, which first waits for an init packet carrying an access point ID, firmware
 * version and channel, and only then passes slot requests on to the UDPWirelessTransmitter. The
 * firmware flag therefore gates the slot path, and shutdown stops every recorded part and clears
 * the running flag. If construction fails, the parts already recorded are stopped before the error
 * is rethrown.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.esl.accesspoint.controller.UDPBackendControl;
import at.draverel.esl.accesspoint.controller.UDPConfigurationStorage;
import at.draverel.esl.accesspoint.controller.UDPSystemAttributes;
import at.draverel.esl.accesspoint.http.AccessPointHttpServer;
import at.draverel.esl.accesspoint.mode.AccessPointMode;
import at.draverel.esl.accesspoint.mode.AccessPointThinMode;
import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.EnvironmentProperties;
import at.draverel.esl.admin.platform.config.accesspoint.AutoConfiguration;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.DefaultPeriodicTasksExecutor;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.accesspoint.AccessPointProtocol;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.ShutdownableShutdownHook;
import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.util.HashSet;
import java.util.Set;

public class UDPAccessPoint implements Shutdownable, AccessPointIF{

    static ESLLogger logger = ESLLogger.getLogger(UDPAccessPoint.class);

    private final ThinAccessPointConfiguration configuration;
    private final UDPConfigurationStorage configurationStorage;
    private final UDPWirelessTransmitter wirelessTransmitter;
    private final AccessPointModule accessPointModule;

    private final Set<Shutdownable> shutdownables = new HashSet<>();

    /**
     * When true, receivedMessage accepts init packets whatever access point ID they carry; the
     * two-argument constructor sets it false.
     */
    private final boolean ignoreAccessPointId;

    private final ThinAccessPointDataListener accessPointDataListener;
    private final AccessPointService thinAccessPointService;

    /**
     * Volatile so a write made by the constructing or shutting-down thread is seen by other
     * threads calling isRunning; it is set true only as the last constructor step.
     */
    private volatile boolean running = false;

    /**
     * Stays false until an init packet with a matching ID and a recognised firmware version and
     * channel arrives; until then slot requests are dropped.
     */
    private boolean receivedFirmwareVersion;

    public UDPAccessPoint(ThinAccessPointConfiguration configuration, AccessPointMessageForwarder forwarder) throws InitializationException{
        this(configuration, forwarder, false);
    }

    public UDPAccessPoint(ThinAccessPointConfiguration configuration, AccessPointMessageForwarder forwarder, boolean ignoreAccessPointId) throws InitializationException{
        this.ignoreAccessPointId = ignoreAccessPointId;
        receivedFirmwareVersion = false;
        // Kept null until the hook is registered, so a failure before that point leaves
        // releaseAfterFailedStart nothing to remove.
        Thread shutdownHook = null;

        try{
            this.configuration = configuration;

            configurationStorage = new UDPConfigurationStorage(configuration);

            Info info = Info.load(AccessPointIF.class);

            AccessPointBackendControl backendControl = new UDPBackendControl();
            AccessPointConfigurationManager configurationManager = new AccessPointConfigurationManager(backendControl, configurationStorage);
            configurationManager.setAutoConfiguration(AutoConfiguration.UNKNOWN);

            AccessPointSystemAttributes systemAttributes = new UDPSystemAttributes(configuration.getAccessPointId());
            AccessPointRuntimeConfiguration runtimeConfiguration = new AccessPointRuntimeConfiguration(info, configuration.getRemotePort(), false, false);

            RequestQueue requestQueue = new RequestQueue();
            AccessPoint accessPoint = new AccessPoint(configurationManager, systemAttributes, runtimeConfiguration, requestQueue, true);

            accessPointDataListener = ThinAccessPointDataListener.createForUDPAccessPoint(accessPoint, configurationManager, systemAttributes, runtimeConfiguration);
            // Lets the data listener's service status listener follow changes in the request
            // queue, which the AccessPoint, the HTTP server and the service also share.
            requestQueue.registerUpdateTaskQueueListener(accessPointDataListener.getServiceStatusListener());

            // getReloadTime returns 10000 for the seven tasks added below; the executor only
            // begins running them at taskExecutor.start() further down.
            DefaultPeriodicTasksExecutor taskExecutor = new DefaultPeriodicTasksExecutor() {
                @Override
                public long getReloadTime() {
                    return 10L * 1000L;
                }
            };
            taskExecutor.addProcessingTask(new AccessPointMSPStatusTask(accessPointDataListener, configurationManager));
            taskExecutor.addProcessingTask(new SendBroadcastTask(accessPointDataListener, configurationManager, systemAttributes, runtimeConfiguration));
            taskExecutor.addProcessingTask(new TimeoutUpdateTasks(accessPointDataListener, requestQueue));
            taskExecutor.addProcessingTask(new TimeoutLabelEvents(accessPointDataListener));
            taskExecutor.addProcessingTask(new TimeoutWakeupStatisticsListenerTask(accessPointDataListener.getWakeupStatisticsListener()));
            taskExecutor.addProcessingTask(new UpdateServiceStatusTask(accessPointDataListener));
            taskExecutor.addProcessingTask(new UpdateRegisteredLabelDocumentTask(accessPointDataListener.getServiceStatusListener()));

            AccessPointHttpServer httpServer = new AccessPointHttpServer(accessPoint, AccessPointMode.createOnServer(true, AccessPointThinMode.UDP), accessPointDataListener, requestQueue, backendControl, configurationManager, systemAttributes, runtimeConfiguration, null);
            SlotPipeline slotPipeline = new SlotPipeline(16);
            accessPointModule = new AccessPointModule(slotPipeline, accessPoint, taskExecutor, httpServer);
            // Each part is recorded as soon as it exists so that a failure in any later step still
            // stops it.
            shutdownables.add(accessPointModule);

            // The HTTP server and task executor start before the slot processing thread and the
            // transmitter exist; the transmitter comes last because it needs both the pipeline and
            // its processing thread.
            configuration.getServerConfiguration().startServer(httpServer);
            taskExecutor.start();

            SlotPipelineProcessing slotPipelineProcessing = new SlotPipelineProcessing(accessPoint, slotPipeline);
            slotPipelineProcessing.startProcessingThread();
            shutdownables.add(slotPipelineProcessing);

            // The JVM hook stops only the slot processing thread; the other recorded parts are
            // stopped only through shutdown.
            shutdownHook = new ShutdownableShutdownHook(slotPipelineProcessing);
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            wirelessTransmitter = new UDPWirelessTransmitter(slotPipeline, slotPipelineProcessing, accessPoint, configuration.getAccessPointId(), forwarder, new SlotIdReaderStrategy(accessPoint));

            // A HashSet gives no defined shutdown order among its members.
            shutdownables.add(wirelessTransmitter);

            // Must follow the module assignment because updateInformation reads the AccessPoint
            // from accessPointModule; it marks the firmware UNDEFINED and writes back the channel
            // already stored, until an init packet supplies real values.
            updateInformation(Version.UNDEFINED, configurationStorage.getWirelessChannel());

            EnvironmentProperties environmentProperties = new EnvironmentProperties(false);
            thinAccessPointService = new ThinAccessPointService(configuration.getServerConfiguration().createServiceAddress(false, environmentProperties.getIPAddress()),
                                                                null,
                                                                accessPoint,
                                                                accessPointDataListener,
                                                                requestQueue,
                                                                AccessPointProtocol.THIN_UDP);

            running = true;
        }catch(InitializationException exc){
            // Both catch paths undo the partial start first; an InitializationException is
            // rethrown as is, and any other exception is wrapped in one.
            releaseAfterFailedStart(shutdownHook);
            throw exc;
        }catch(Exception exc){
            releaseAfterFailedStart(shutdownHook);
            throw new InitializationException(exc);
        }
    }

    /**
     * Removes the JVM hook so it cannot fire later for an access point that never started, then
     * stops whatever reached shutdownables.
     */
    private void releaseAfterFailedStart(Thread shutdownHook){
        if(shutdownHook != null){
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        shutdown();
    }

    /**
     * Calls shutdown on every recorded part in HashSet order, then clears the running flag; it is
     * also reached from a failed constructor, where the set may hold only some parts.
     */
    public void shutdown(){
        for(Shutdownable shutdownable: shutdownables){
            shutdownable.shutdown();
        }

        running = false;
    }

    public boolean isRunning(){
        return running;
    }

    /**
     * Reads the first two bytes of the datagram as length and header and dispatches on them; the
     * header is checked only for the init packet, so any packet whose first byte is 174 counts as
     * a slot request, while a packet starting 7, 174 matches neither branch and is only logged as
     * unexpected.
     */
    public void receivedMessage(DatagramPacket packet, AccessPointMessageForwarder forwarder, boolean toSend) throws Exception{
        FrameInputStream inputStream = null;
        try{
            inputStream = new FrameInputStream(new ByteArrayInputStream(packet.getData()));
            int length = inputStream.readByte();
            int header = inputStream.readByte();

            // 174 = slot request, 7/173 = init packet with AP-ID, firmware version and channel
            if(length == 174){
                // Slot requests are dropped until an init packet has set the flag, so this path
                // never hands slots on while the firmware version is still UNDEFINED.
                if(receivedFirmwareVersion){
                    wirelessTransmitter.receivedMessage(packet, toSend);
                }else{
                    logger.info("Received packet (Slot-request) before firmware version was set, ignoring packet.");
                }
            }else if((length == 7) && (header == 173)){
                // Read in packet order after the two leading bytes: a 32-bit ID, then one byte
                // each for firmware and channel.
                int accessPointId = inputStream.read32BitWord();
                Version firmwareVersion = Version.fromByte(inputStream.readByte());
                WirelessChannel channel = WirelessChannel.getFromId(inputStream.readByte());

                if(logger.isDebugEnabled()){
                    logger.debug("Received valid UDP packet from %s", packet.getAddress().toString());
                    logger.debug("accessPointId = %d", accessPointId);
                    logger.debug("firmwareVersion = %s", firmwareVersion);
                    logger.debug("channel = %s", channel);
                }

                // With the check enabled, an init packet for another ID returns here; the finally
                // block still closes the stream and the firmware flag keeps its previous value.
                if(!ignoreAccessPointId){
                    if(accessPointId != configuration.getAccessPointId()){
                        logger.warn("Received AP-ID does not match configured AP-ID (received: %d, configured: %d), ignoring packet.", accessPointId, configuration.getAccessPointId());
                        return;
                    }
                }

                // If either lookup returned null, nothing is updated and the flag keeps its value,
                // so slot requests keep being dropped when no init packet has been accepted
                // before.
                if((firmwareVersion != null) && (channel != null)){
                    updateInformation(firmwareVersion, channel);
                    receivedFirmwareVersion = true;
                }
            }else{
                logger.warn("Received unexpected UDP packet (length = %d (0x%02X), header = %d (0x%02X)", length, length, header, header);
            }
        }finally{
            // Runs on every exit, including the early return for a mismatched ID and exceptions
            // from the reads, which propagate to the caller.
            StreamUtils.close(inputStream);
        }
    }

    public boolean hasReceivedFirmwareVersion(){
        return receivedFirmwareVersion;
    }

    public int getAccessPointId(){
        return configuration.getAccessPointId();
    }

    public ThinAccessPointConfiguration getConfiguration(){
        return configuration;
    }

    /**
     * Sets the firmware version on the AccessPoint and stores the channel in the configuration
     * storage; called once during construction with UNDEFINED and then for each accepted init
     * packet.
     */
    void updateInformation(Version firmwareVersion, WirelessChannel channel){
        accessPointModule.getAccessPoint().setFirmwareVersion(firmwareVersion);
        configurationStorage.setWirelessChannel(channel);
    }

    public UDPWirelessTransmitter getUDPWirelessTransmitter(){
        return wirelessTransmitter;
    }

    @Override
    public void setConnectionStatus(ConnectionStatus status){
        accessPointDataListener.updateConnectionStatus(status);
    }

    public AccessPointService getAccessPointService(){
        return thinAccessPointService;
    }

}
