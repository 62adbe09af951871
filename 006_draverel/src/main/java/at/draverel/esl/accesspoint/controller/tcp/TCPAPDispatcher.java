/*
 * Keeps TCP connections between the controller and its thin access points in step with the running
 * configurations. Access points of type LANCOM and all other types each choose their own
 * arrangement. In the mode the code calls inbound, each access point gets its own client channel
 * that this side connects, and that channel is kept in a map by access point id. In the mode it
 * calls outbound, one server channel is bound on the controller port, and the connections it
 * accepts are tracked in a multiplex container that maps access point ids to connection ids.
 * periodicInitialization refreshes the mode flags from the settings and binds, rebinds or closes
 * the server channel; createClientsIfNotPresentFor, removeClientsWithNoConfigIn,
 * checkConnectionStatus and forwardMessage then act on whichever arrangement those flags select,
 * using one TCPCore that holds every channel and performs the writes.
 */
package at.draverel.esl.accesspoint.controller.tcp;

import at.draverel.esl.accesspoint.AccessPointConnectionManager;
import at.draverel.esl.accesspoint.TCPAccessPoint;
import at.draverel.esl.accesspoint.TCPReplyReceiver;
import at.draverel.esl.accesspoint.controller.AccessPointModel;
import at.draverel.esl.accesspoint.controller.BaseAPDispatcher;
import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.esl.accesspoint.controller.tcp.server.APCProtocolStrategyFactory;
import at.draverel.esl.accesspoint.controller.tcp.server.APCProviderHolder;
import at.draverel.esl.accesspoint.controller.tcp.server.APCTcpMultiplexContainer;
import at.draverel.esl.accesspoint.tcp.SlotChannelHandler;
import at.draverel.esl.accesspoint.tcp.TCPAccessPointSettings;
import at.draverel.esl.accesspoint.tcp.TCPHolder;
import at.draverel.esl.accesspoint.tcp.ThinAPProtocolV20Strategy;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.accesspoint.AccessPointType;
import at.draverel.esl.core.accesspoint.AccessPointTypeMapping;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;
import at.draverel.toolkit.tcp.TCPServerChannel;
import at.draverel.toolkit.tcp.WriteTask;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;

public class TCPAPDispatcher extends BaseAPDispatcher<TCPAccessPoint> implements AccessPointConnectionManager {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPAPDispatcher.class);

    /**
     * Inbound-mode clients keyed by access point id; being a ConcurrentHashMap, its iterators
     * support remove, which the cleanup loops below rely on while walking the entries.
     */
    private final Map<Integer, TCPHolder> apId2ClientMapping = new ConcurrentHashMap<>();
    /**
     * Tracks outbound-mode connections: it is handed to the server channel's protocol strategy
     * factory, and this class asks it for an access point's connection id, then resolves that id
     * to a channel through tcpCore.getChannelBy.
     */
    private APCTcpMultiplexContainer multiplexContainer;

    private ThinModeLogic thinModeLogic;

    private TCPCore tcpCore;
    private TCPCoreConfig tcpConfig;
    private TCPAccessPointSettings apSettings;

    /**
     * Holds the mode flags last read from the settings, markers of what changed on the last
     * updateConfigFlags call, and the bound server channel. The markers keep their values until
     * the next update, except portChanged, which is also cleared once a new server channel is
     * stored.
     */
    private class ThinModeLogic {
        private boolean lancomUseTcpThinMode;
        private boolean lancomUseTcpThinOutboundMode;

        private boolean useThinMode;
        private boolean useOutboundMode;

        /**
         * Change markers: true only when the matching values differed between the previous and the
         * latest updateConfigFlags call.
         */
        private boolean lancomModeChanged;
        private boolean modeChanged;
        private boolean portChanged;

        private int accessPointControllerPort;

        private TCPServerChannel serverChannel;

        private ThinModeLogic(boolean lancomUseTcpThinMode, boolean lancomUseTcpThinOutboundMode, boolean useThinMode,
                              boolean useOutboundMode) {
            this.lancomUseTcpThinMode = lancomUseTcpThinMode;
            this.lancomUseTcpThinOutboundMode = lancomUseTcpThinOutboundMode;

            this.useThinMode = useThinMode;
            this.useOutboundMode = useOutboundMode;

            serverChannel = null;
            // With the port at -1, the first updateConfigFlags reports portChanged for any real
            // port, while the mode markers stay false because the flags were just read from the
            // same settings.
            accessPointControllerPort = -1;

            portChanged = false;
            modeChanged = false;
            lancomModeChanged = false;
        }

        boolean lancomUseTcpThinMode() {
            return lancomUseTcpThinMode;
        }

        boolean lancomUseTcpThinOutboundMode() {
            return lancomUseTcpThinOutboundMode;
        }

        boolean hasLancomModeChanged() {
            return lancomModeChanged;
        }

        /**
         * Outbound for LANCOM needs both flags; e.g. thin true with outbound false gives false, so
         * these access points need no server channel.
         */
        boolean shouldLancomsUseOutboundMode() {
            return lancomUseTcpThinMode && lancomUseTcpThinOutboundMode;
        }

        boolean useThinMode() {
            return useThinMode;
        }

        boolean useOutboundMode() {
            return useOutboundMode;
        }

        boolean shouldApsUseOutboundMode() {
            return useThinMode && useOutboundMode;
        }

        /**
         * These two are exclusive, and both are false while thin mode is off; e.g. useThinMode
         * false with useOutboundMode true gives neither.
         */
        boolean shouldApsUseInboundMode() {
            return useThinMode && !useOutboundMode;
        }

        boolean isServerChannelPresent() {
            return serverChannel != null;
        }

        boolean hasPortChanged() {
            return portChanged;
        }

        boolean hasModeChanged() {
            return modeChanged;
        }

        int getAccessPointControllerPort() {
            return accessPointControllerPort;
        }

        /**
         * Clearing the reference makes isServerChannelPresent false, so periodicInitialization
         * creates a new channel on a later pass if outbound mode is still needed.
         */
        void closeAndRemoveServerChannelIfPresent() {
            if (serverChannel != null) {
                serverChannel.shutdown();
                serverChannel = null;
            }
        }

        /**
         * Each marker compares old and new values before overwriting them; e.g. switching
         * useOutboundMode from true to false with thin mode unchanged sets modeChanged, and a
         * second call with the same values resets all three markers to false.
         */
        void updateConfigFlags(boolean lancomUseTcpThinMode, boolean lancomUseTcpOutboundMode, boolean newUseThinMode,
                               boolean newUseOutboundMode, int newApcPort) {
            modeChanged = (useThinMode != newUseThinMode) || (useOutboundMode != newUseOutboundMode);
            useThinMode = newUseThinMode;
            useOutboundMode = newUseOutboundMode;

            // check lancom related mode changes
            lancomModeChanged = (this.lancomUseTcpThinMode != lancomUseTcpThinMode) ||
                    (this.lancomUseTcpThinOutboundMode != lancomUseTcpOutboundMode);

            this.lancomUseTcpThinMode = lancomUseTcpThinMode;
            this.lancomUseTcpThinOutboundMode = lancomUseTcpOutboundMode;

            portChanged = accessPointControllerPort != newApcPort;
            accessPointControllerPort = newApcPort;
        }

        /**
         * Storing a freshly bound channel clears portChanged, marking the port change as handled.
         */
        void updateServerChannel(TCPServerChannel serverChannel) {
            this.serverChannel = serverChannel;
            portChanged = false; // done with configuration changes
        }
    }

    /**
     * Throws IOException when the TCPCore cannot be created or started; the mode logic starts from
     * the current settings, so no mode change is reported at first.
     */
    public TCPAPDispatcher(AccessPointModel<TCPAccessPoint> model, TCPAccessPointSettings accessPointSettings) throws
            IOException {
        super(model);

        // This one config is reused for every client and server channel, and its input buffer size
        // sizes each protocol strategy.
        this.tcpConfig = TCPCoreConfig.createServerDefault();
        this.multiplexContainer = new APCTcpMultiplexContainer();

        this.apSettings = accessPointSettings;
        this.thinModeLogic = new ThinModeLogic(apSettings.lancomUseTcpThinMode(), apSettings.lancomUseTcpThinOutboundMode(),
                apSettings.useThinMode(), apSettings.accessPointsUseOutboundMode());

        try {
            tcpCore = new TCPCore(tcpConfig);
            tcpCore.start();
        } catch (IOException ioe) {
            throw ioe;
        }

        // The base class start() is called last, once tcpCore exists and is running.
        start();
    }

    /**
     * Shuts each inbound holder down and empties the map before stopping the TCPCore that all
     * channels are registered with.
     */
    @Override
    protected void innerShutdown() {
        for (TCPHolder holder : apId2ClientMapping.values())
            holder.shutdown();

        apId2ClientMapping.clear();

        // shutdown tcpcore
        tcpCore.shutdown();
    }

    /**
     * True only for clients whose channel was created successfully, since createClient maps
     * nothing otherwise.
     */
    private boolean isClientAvailable(int apId) {
        return apId2ClientMapping.containsKey(apId);
    }

    /**
     * Builds an inbound client: a channel, a V20 protocol strategy that sends both text and binary
     * packets to the access point's reply receiver, and a SlotChannelHandler shared by that reply
     * receiver and the TCPHolder. The holder becomes the access point's status and daemon-info
     * provider even if channel creation fails; in that case nothing is mapped, so the next
     * createClientsIfNotPresentFor pass calls createClient again.
     */
    private void createClient(ThinAccessPointConfiguration configuration) {
        TCPAccessPoint accessPoint = model.getAccessPoint(configuration);

        // create TCPCommChannel
        TCPCommunicationChannel channel = new TCPCommunicationChannel(tcpConfig);

        // assign properly the TCP protocol strategy
        ThinAPProtocolV20Strategy factory = new ThinAPProtocolV20Strategy(tcpConfig.getInputBufferSize(),
                configuration.getAccessPointId());
        // set packet destination strategies
        TCPReplyReceiver replyReceiver = accessPoint.getReplyReceiver();
        SlotChannelHandler slotChannelHandler = new SlotChannelHandler(configuration.getAccessPointId(), accessPoint,
                accessPoint.getWirelessTransmitter());
        replyReceiver.setSlotChannelHandler(slotChannelHandler);

        factory.setTextPacketDestinationStrategy(replyReceiver);
        factory.setBinaryPacketDestinationStrategy(replyReceiver);

        // assign channel status and daemon info provider
        TCPHolder holder = new TCPHolder(slotChannelHandler, channel);
        accessPoint.setChannelStatusProvider(holder);
        accessPoint.setDaemonInfoProvider(holder);

        // Registration, strategy and connection start happen only for a created channel, and the
        // holder is mapped last, after the connection has been initiated.
        if (channel.creationSuccessful()) {
            // register TCPCommChannel
            tcpCore.register(channel);

            // set protocol strategy
            channel.setProtocolStrategy(factory);

            // trigger the connect event towards controller
            initiateConnection(channel, configuration);

            // put the channel with id into the map
            apId2ClientMapping.put(configuration.getAccessPointId(), holder);
        }
    }

    /**
     * Precondition: the id must be in apId2ClientMapping (callers check isClientAvailable),
     * because the holder is used without a null check. A new connection starts only when the
     * channel reports canConnect.
     */
    private void reconnectClientIfNecessary(ThinAccessPointConfiguration configuration) {
        // in order for this to be invoked, client has to be already registered in the apId2ClientMapping
        TCPHolder holder = apId2ClientMapping.get(configuration.getAccessPointId());
        TCPCommunicationChannel channel = holder.getChannel();
        if (channel.canConnect()) {
            logger.info("Doing a reconnect.");
            initiateConnection(channel, configuration);
        }
    }

    private void initiateConnection(TCPCommunicationChannel channel, ThinAccessPointConfiguration configuration) {
        // establish connection
        int selectedTargetPort;
        // SIMULATED access points use the port from their configuration and all others the fixed
        // port 7353; the address always comes from the configuration.
        if (AccessPointTypeMapping.getType(configuration.getAccessPointId()) == AccessPointType.SIMULATED)
            selectedTargetPort = configuration.getRemotePort();
        else
            selectedTargetPort = 7353;

        channel.establishConnection(configuration.getRemoteAddress(), selectedTargetPort, tcpCore);
        logger.info("Initiated the connection to: [%s - %d]", configuration.getRemoteAddress(), selectedTargetPort);
    }

    /**
     * Removes inbound clients whose channel is closed or idle too long; each entry leaves the map
     * before its holder is shut down, so the id is free for createClient in the same pass.
     */
    private void checkAndRemoveTimedoutConnections(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        // remove closed or inactive connections
        Iterator<Map.Entry<Integer, TCPHolder>> iterator = apId2ClientMapping.entrySet().iterator();
        Map.Entry<Integer, TCPHolder> entry;
        long currentTime = System.currentTimeMillis();
        while (iterator.hasNext()) {
            entry = iterator.next();

            TCPCommunicationChannel channel = entry.getValue().getChannel();
            // A last activity time of 0 or less skips the idle test, so a never-active channel
            // goes only once closed; e.g. last activity 10 000 ms and now 131 000 ms gives 121 000
            // > 120 000, so it is removed.
            if (channel.isClosed() || (channel.getLastActivityTime() > 0
                    && currentTime - channel.getLastActivityTime() > 120_000)) {
                // remove this TCPHolder from the apId2ClientMapping as his channel was closed already
                iterator.remove();
                // shutdown the holder (the operation will be silently ignored if already closed)
                entry.getValue().shutdown();
            }
        }
    }

    /**
     * Adds the access point to the multiplex container; when add returns a connection id, the
     * channel registered under that id in tcpCore is shut down, and a null id or unknown channel
     * changes nothing.
     */
    private void innerShutdownCommChannelFor(ThinAccessPointConfiguration config) {
        Integer tempConnId = multiplexContainer.add(model.getAccessPoint(config));
        if (tempConnId != null) {
            TCPCommunicationChannel commChannel = tcpCore.getChannelBy(tempConnId);
            if (commChannel != null)
                commChannel.shutdown();
        }
    }

    /**
     * Dead inbound clients are dropped first so the loop below can recreate them. LANCOM access
     * points are handled only while their thin mode is on, taking the multiplex path in outbound
     * mode and the client path otherwise; other types take the client path in inbound mode, the
     * multiplex path in outbound mode, and neither when thin mode is off.
     */
    @Override
    protected void createClientsIfNotPresentFor(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        // check if this is really the place to cleanup old connections, otherwise move it somewhere else
        checkAndRemoveTimedoutConnections(runningConfigurations);

        for (ThinAccessPointConfiguration config : runningConfigurations) {
            AccessPointType type = AccessPointTypeMapping.getType(config.getAccessPointId());
            if (type == AccessPointType.LANCOM) {
                if (thinModeLogic.lancomUseTcpThinMode()) {
                    // check if we are in outbound mode for lancom aps
                    if (thinModeLogic.lancomUseTcpThinOutboundMode()) {
                        // try to schedule a connection if one is not present
                        innerShutdownCommChannelFor(config);
                    } else {
                        if (!isClientAvailable(config.getAccessPointId()))
                            createClient(config);
                        else
                            reconnectClientIfNecessary(config);
                    }
                }
                // else do nothing, TCP mode is not enabled
            } else {
                if (thinModeLogic.shouldApsUseInboundMode()) {
                    if (!isClientAvailable(config.getAccessPointId()))
                        createClient(config);
                    else
                        reconnectClientIfNecessary(config);
                }

                // Inbound and outbound are exclusive, so at most one of these two branches runs
                // for a configuration.
                if (thinModeLogic.shouldApsUseOutboundMode()) {
                    // try to schedule a connection if one is not present
                    innerShutdownCommChannelFor(config);
                }
            }
        }
    }

    /**
     * Shuts down and removes every client whose type equals apType, or, with negate true, every
     * client whose type differs; e.g. LANCOM with negate true clears all non-LANCOM clients.
     */
    private void removeAllClientsInMapping(AccessPointType apType, boolean negate) {
        Iterator<Map.Entry<Integer, TCPHolder>> entryIterator = apId2ClientMapping.entrySet().iterator();
        Map.Entry<Integer, TCPHolder> entry;
        AccessPointType tempType;
        while (entryIterator.hasNext()) {
            entry = entryIterator.next();

            tempType = AccessPointTypeMapping.getType(entry.getKey());

            if (negate) {
                if (tempType != apType) {
                    entry.getValue().shutdown();
                    entryIterator.remove();
                }
            } else {
                if (tempType == apType) {
                    entry.getValue().shutdown();
                    entryIterator.remove();
                }
            }
        }
    }

    /**
     * Schedules each listed access point for removal in the multiplex container and shuts down the
     * channel for any connection id returned; ids with no connection are skipped.
     */
    private void removeAllClientsForApOutbound(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        for (ThinAccessPointConfiguration config : runningConfigurations) {
            Integer tempConnId = multiplexContainer.scheduleForRemoval(config.getAccessPointId());
            if (tempConnId != null) {
                TCPCommunicationChannel commChannel = tcpCore.getChannelBy(tempConnId);
                if (commChannel != null)
                    commChannel.shutdown();
            }
        }
    }

    /**
     * Walks the access point ids that createDiff returns for inputConfigs, keeps those whose type
     * equals type (or differs from it when negate is true), schedules each for removal and shuts
     * down the channel of any returned connection id.
     */
    private void removeAndShutdownFromMultiplex(Collection<ThinAccessPointConfiguration> inputConfigs,
                                                AccessPointType type, boolean negate) {
        List<Integer> configuredApIds = multiplexContainer.createDiff(inputConfigs);
        Integer tempConnId;
        AccessPointType tempType;
        TCPCommunicationChannel commChannel;
        for (Integer apId : configuredApIds) {
            if (negate) {
                tempType = AccessPointTypeMapping.getType(apId);

                if (tempType != type) {
                    tempConnId = multiplexContainer.scheduleForRemoval(apId);
                    if (tempConnId != null) {
                        commChannel = tcpCore.getChannelBy(tempConnId);
                        if (commChannel != null)
                            commChannel.shutdown();
                    }
                }
            } else {
                if (AccessPointTypeMapping.getType(apId) == type) {
                    tempConnId = multiplexContainer.scheduleForRemoval(apId);
                    if (tempConnId != null) {
                        commChannel = tcpCore.getChannelBy(tempConnId);
                        if (commChannel != null)
                            commChannel.shutdown();
                    }
                }
            }
        }
    }

    /**
     * Linear search of apConfigs for apId; with no match the client is shut down if still mapped
     * and removed through the caller's iterator, so that iteration stays valid.
     */
    private void innerLoopConfigsRemoveClient(Iterator<Integer> clientIterator, int apId,
                                              List<ThinAccessPointConfiguration> apConfigs) {
        boolean hasNoConfig = true;
        for (ThinAccessPointConfiguration config : apConfigs) {
            if (config.getAccessPointId() == apId) {
                hasNoConfig = false;
                break;
            }
        }

        if (hasNoConfig) {
            Shutdownable client = (Shutdownable) apId2ClientMapping.get(apId);
            if (client != null)
                client.shutdown();

            clientIterator.remove();
        }
    }

    /**
     * Same type filter as removeAllClientsInMapping; each matching client without a configuration
     * in apConfigs is removed.
     */
    private void innerRemoveClientWithNoConfig(List<ThinAccessPointConfiguration> apConfigs, AccessPointType apType,
                                               boolean negate) {
        Iterator<Integer> clientIterator = apId2ClientMapping.keySet().iterator();
        AccessPointType tempType;
        while (clientIterator.hasNext()) {
            int apId = clientIterator.next();
            tempType = AccessPointTypeMapping.getType(apId);

            if (negate) {
                if (tempType != apType)
                    innerLoopConfigsRemoveClient(clientIterator, apId, apConfigs);
            } else {
                if (tempType == apType)
                    innerLoopConfigsRemoveClient(clientIterator, apId, apConfigs);
            }
        }
    }

    /**
     * Splits configurations by type and cleans each group by its own mode. An enabled outbound
     * group drops inbound clients only on a mode change and resyncs multiplex connections from its
     * list; an inbound group drops multiplex connections only on a mode change and removes clients
     * without a configuration; a disabled group drops both only when its mode just changed. The
     * non-LANCOM group passes LANCOM with negate true, meaning every other type.
     */
    @Override
    protected void removeClientsWithNoConfigIn(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        // retrieve all the TCPHolders if there is no configuration for them, remove them
        List<ThinAccessPointConfiguration> lancomAps = new LinkedList<>();
        List<ThinAccessPointConfiguration> otherAps = new LinkedList<>();
        for (ThinAccessPointConfiguration tapc : runningConfigurations) {
            if (AccessPointTypeMapping.getType(tapc.getAccessPointId()) == AccessPointType.LANCOM)
                lancomAps.add(tapc);
            else
                otherAps.add(tapc);
        }

        // process lancoms
        if (thinModeLogic.lancomUseTcpThinMode()) {
            // check if we are in outbound mode for lancom aps
            if (thinModeLogic.lancomUseTcpThinOutboundMode()) {
                // first cleanup any clients if they are active
                if (thinModeLogic.hasLancomModeChanged()) { // LANCOM setting changed from inbound to outbound
                    // negate false limits this to LANCOM clients.
                    removeAllClientsInMapping(AccessPointType.LANCOM, false);
                }

                // then cleanup any opened TCP connections based on the fresh new AP list, resync
                removeAndShutdownFromMultiplex(lancomAps, AccessPointType.LANCOM, false);
            } else {
                // first cleanup any multiplex connections
                if (thinModeLogic.hasLancomModeChanged()) { // LANCOM setting changed from outbound to inbound
                    removeAllClientsForApOutbound(lancomAps);
                }

                // then cleanup any clients if they are active (the case if modes were not changed)
                innerRemoveClientWithNoConfig(lancomAps, AccessPointType.LANCOM, false);
            }
        } else {
            // The marker is set by a change of either LANCOM flag, so even a change of only the
            // outbound flag while thin mode stays off runs this cleanup.
            if (thinModeLogic.hasLancomModeChanged()) { // LANCOM setting changed from inbound/outbound to disabled
                removeAllClientsInMapping(AccessPointType.LANCOM, false);
                removeAllClientsForApOutbound(lancomAps);
            }
        }

        // process other aps
        if (thinModeLogic.useThinMode()) {
            // check if we are in outbound mode for other aps
            if (thinModeLogic.useOutboundMode()) {
                // first cleanup any clients if they are active
                if (thinModeLogic.hasModeChanged()) {
                    // ap setting changed from inbound to outbound
                    removeAllClientsInMapping(AccessPointType.LANCOM, true);
                }
                // then cleanup any opened TCP connections based on the fresh new AP list, resync
                removeAndShutdownFromMultiplex(otherAps, AccessPointType.LANCOM, true);
            } else {
                // first cleanup any multiplex connections
                if (thinModeLogic.hasModeChanged()) {
                    // ap setting changed from outbound to inbound
                    removeAllClientsForApOutbound(otherAps);
                }
                // then cleanup any clients if they are active (the case if modes were not changed)
                innerRemoveClientWithNoConfig(otherAps, AccessPointType.LANCOM, true);
            }
        } else {
            // As for LANCOM, a change of either flag while thin mode is off runs this cleanup for
            // all other types.
            if (thinModeLogic.hasModeChanged()) {
                // ap setting changed from inbound/outbound to disabled
                removeAllClientsInMapping(AccessPointType.LANCOM, true);
                removeAllClientsForApOutbound(otherAps);
            }
        }
    }

    /**
     * Resolves the access point id to a connection id and then to a channel; the write is queued
     * on tcpCore only when both exist, otherwise the message is dropped without notice.
     */
    private void innerOutboundModeSubmitMessage(byte[] dataArray, int dataLengthInBytes, int accessPointId) {
        Integer connId = multiplexContainer.getConnectionId(accessPointId);
        if (connId != null) {
            TCPCommunicationChannel commChannel = tcpCore.getChannelBy(connId);
            if (commChannel != null) {
                tcpCore.submit(new WriteTask(commChannel, dataArray, dataLengthInBytes));
            }
        }
    }

    /**
     * Queues the write on the mapped client's channel; with no mapping the message is dropped.
     */
    private void innerInboundModeSubmitMessage(byte[] dataArray, int dataLengthInBytes, int accessPointId) {
        TCPHolder tcpHolder = apId2ClientMapping.get(accessPointId);
        if (tcpHolder != null) {
            tcpCore.submit(new WriteTask(tcpHolder.getChannel(), dataArray, dataLengthInBytes));
        }
    }

    /**
     * The path is chosen by the group's outbound flag alone, not combined with thin mode; e.g. a
     * non-LANCOM access point with thin mode off and outbound on still goes through the multiplex
     * container.
     */
    public void forwardMessage(byte[] dataArray, int dataLengthInBytes, int accessPointId) {
        AccessPointType apType = AccessPointTypeMapping.getType(accessPointId);
        if (apType == AccessPointType.LANCOM) {
            if (thinModeLogic.lancomUseTcpThinOutboundMode())
                innerOutboundModeSubmitMessage(dataArray, dataLengthInBytes, accessPointId);
            else
                innerInboundModeSubmitMessage(dataArray, dataLengthInBytes, accessPointId);
        } else {
            if (thinModeLogic.useOutboundMode())
                innerOutboundModeSubmitMessage(dataArray, dataLengthInBytes, accessPointId);
            else
                innerInboundModeSubmitMessage(dataArray, dataLengthInBytes, accessPointId);
        }
    }

    /*
     * INIT messages are sent as soon as the TCP connections are established.
     * This method becomes NO OP for TCP mode.
     */
    @Override
    protected void sendInitMessage(ThinAccessPointConfiguration configuration) throws IOException {
        logger.info("sendInitMessage not needed, for TCP ThinAP, sending the INIT packet is handled otherwise.");
    }

    @Override
    protected boolean shouldSendInitMessage(ThinAccessPointConfiguration configuration) {
        return false; // no need to wait for init message for TCP based ThinAP mode
    }

    /**
     * Caller must ensure the id is mapped. Online means last activity at most 120 seconds ago and
     * a non-empty slot channel remote endpoint; e.g. activity 100 s ago puts the deadline 20 s
     * ahead, so online, while an activity time of 0 puts it at the epoch plus 120 s, so offline.
     */
    private boolean isAPOnline(Integer apId) {
        TCPHolder holder = apId2ClientMapping.get(apId);
        return !(new DateTime(holder.getChannel().getLastActivityTime()).plusSeconds(120).isBefore(DateTime.now())) &&
                !holder.getSlotChannelRemoteEndpoint().isEmpty();

    }

    /**
     * Same 120-second and endpoint test, but the activity time comes from the multiplexed channel
     * and the endpoint from the access point's provider holder; a null at any step yields false.
     */
    private boolean isAPOnline(Integer connId, TCPAccessPoint accessPoint) {

        boolean isOnline = false;
        if (accessPoint != null) {
            TCPCommunicationChannel commChannel = tcpCore.getChannelBy(connId);
            if (commChannel != null) {
                APCProviderHolder providerHolder = accessPoint.getProviderHolder();
                if (providerHolder != null) {
                    isOnline = !(new DateTime(commChannel.getLastActivityTime()).plusSeconds(120).
                            isBefore(DateTime.now())) && !providerHolder.getSlotChannelRemoteEndpoint().isEmpty();
                }
            }
        }

        return isOnline;
    }

    /**
     * Refreshes flags and change markers from the settings, which removeClientsWithNoConfigIn then
     * reads, and keeps the server channel in line: closed when neither group uses outbound mode,
     * created when one does and none exists, recreated when the port changed.
     */
    @Override
    protected void periodicInitialization() {
        thinModeLogic.updateConfigFlags(apSettings.lancomUseTcpThinMode(), apSettings.lancomUseTcpThinOutboundMode(),
                apSettings.useThinMode(), apSettings.accessPointsUseOutboundMode(),
                apSettings.accessPointControllerPort());

        // server binding logic
        if (!thinModeLogic.shouldApsUseOutboundMode() && !thinModeLogic.shouldLancomsUseOutboundMode()) {
            // no outbound mode for neither APs nor lancoms, check if serverChannel was instantiated, if yes,
            // shut it down and remove it
            thinModeLogic.closeAndRemoveServerChannelIfPresent();
        } else {
            // A bind failure is only logged and leaves no server channel, so each later pass
            // retries here; e.g. after a failed rebind portChanged is false next time, yet the
            // missing channel still triggers a new bind.
            if (!thinModeLogic.isServerChannelPresent()) {
                // as we have to bind on our server interface to determine if it is valid and evaluate port
                // validity, we create and bind it here.
                TCPServerChannel tcpChannel = new TCPServerChannel(tcpConfig,
                        new APCProtocolStrategyFactory(tcpConfig.getInputBufferSize(), multiplexContainer));
                // Binds on all interfaces at the configured controller port; the channel is
                // registered and stored only after a successful bind.
                if (tcpChannel.bind("*", thinModeLogic.getAccessPointControllerPort())) {
                    tcpCore.register(tcpChannel);
                    thinModeLogic.updateServerChannel(tcpChannel);
                } else {
                    logger.error("AP part of the simulation could not bind to *:%d.",
                            thinModeLogic.getAccessPointControllerPort());
                }
            } else {
                // The old channel is closed first, so a failed bind on the new port leaves no
                // server channel rather than the old one.
                if (thinModeLogic.hasPortChanged()) {
                    // close already instantiated channel and rebind
                    thinModeLogic.closeAndRemoveServerChannelIfPresent();

                    // as we have to bind on our server interface to determine if it is valid and evaluate port
                    // validity, we create and bind it here.
                    TCPServerChannel tcpChannel = new TCPServerChannel(tcpConfig,
                            new APCProtocolStrategyFactory(tcpConfig.getInputBufferSize(), multiplexContainer));
                    if (tcpChannel.bind("*", thinModeLogic.getAccessPointControllerPort())) {
                        tcpCore.register(tcpChannel);
                        thinModeLogic.updateServerChannel(tcpChannel);
                    } else {
                        logger.error("AP part of the simulation could not bind to *:%d.",
                                thinModeLogic.getAccessPointControllerPort());
                    }
                }
            }
        }
    }

    /**
     * OFFLINE when the multiplex container has no connection id, otherwise decided by the
     * connection-based isAPOnline.
     */
    private void innerSetConnectionStatusForOutbound(ThinAccessPointConfiguration configuration) {
        Integer connId = multiplexContainer.getConnectionId(configuration.getAccessPointId());
        if (connId != null) {
            TCPAccessPoint accessPoint = model.getAccessPoint(configuration.getAccessPointId());
            if (isAPOnline(connId, accessPoint))
                accessPoint.setConnectionStatus(ConnectionStatus.ONLINE);
            else
                accessPoint.setConnectionStatus(ConnectionStatus.OFFLINE);
        } else {
            model.getAccessPoint(configuration.getAccessPointId()).setConnectionStatus(ConnectionStatus.OFFLINE);
        }
    }

    /**
     * OFFLINE without a mapped client; the containsKey check is what satisfies the precondition of
     * the id-based isAPOnline.
     */
    private void innerSetConnectionStatusForInbound(ThinAccessPointConfiguration configuration) {
        if (apId2ClientMapping.containsKey(configuration.getAccessPointId())) {
            TCPAccessPoint accessPoint = model.getAccessPoint(configuration.getAccessPointId());
            if (isAPOnline(configuration.getAccessPointId()))
                accessPoint.setConnectionStatus(ConnectionStatus.ONLINE);
            else
                accessPoint.setConnectionStatus(ConnectionStatus.OFFLINE);
        } else {
            model.getAccessPoint(configuration.getAccessPointId()).setConnectionStatus(ConnectionStatus.OFFLINE);
        }
    }

    /**
     * Picks the status check by the group's thin and outbound flags; while thin mode for the group
     * is off, the status is left untouched.
     */
    @Override
    protected void checkConnectionStatus(ThinAccessPointConfiguration configuration) {
        if (AccessPointTypeMapping.getType(configuration.getAccessPointId()) == AccessPointType.LANCOM) {
            if (thinModeLogic.lancomUseTcpThinMode()) {
                if (thinModeLogic.lancomUseTcpThinOutboundMode())
                    innerSetConnectionStatusForOutbound(configuration);
                else
                    innerSetConnectionStatusForInbound(configuration);
            } // else do nothing, TCP mode is not enabled
        } else {
            if (thinModeLogic.useThinMode()) {
                if (thinModeLogic.useOutboundMode())
                    innerSetConnectionStatusForOutbound(configuration);
                else
                    innerSetConnectionStatusForInbound(configuration);
            }
            // else do nothing, TCP mode is not enabled
        }
    }
}
