/*
 * Moves UDP datagrams between thin access points and the UDP access points in the model. Two
 * daemon threads receive on the slot and init sockets. They pass each datagram to the running
 * access point registered for its sender address and record when that access point was last heard
 * from. The overridden base dispatcher methods keep the address maps in step with the running
 * configurations, decide when an init message is due, and turn silence into ONLINE or OFFLINE
 * status. Outgoing data leaves through forwardMessage.
 */
package at.draverel.esl.accesspoint.controller.udp;

import at.draverel.esl.accesspoint.AccessPointMessageForwarder;
import at.draverel.esl.accesspoint.UDPAccessPoint;
import at.draverel.esl.accesspoint.controller.AccessPointModel;
import at.draverel.esl.accesspoint.controller.BaseAPDispatcher;
import at.draverel.esl.accesspoint.controller.ThinAccessPointConfiguration;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The UDP side of the controller. The thin access points send their slot requests to the slot
 * port and get their syncs from it; init messages ([1, 0xAC]: "send your init packet") go out from
 * the init port to every running access point whose thin access point has not sent a valid init
 * packet yet or has been silent for a while, and the answers come back to it. Datagrams are
 * handed to the access point whose configured address and port sent them; syncs are sent only in
 * answer to datagrams on the slot port.
 */
public class UDPAPDispatcher extends BaseAPDispatcher<UDPAccessPoint> implements AccessPointMessageForwarder {

    private static final ESLLogger logger = ESLLogger.getLogger(UDPAPDispatcher.class);

    static final byte[] INIT_MESSAGE = { 1, (byte) 0xAC };

    /**
     * Used both to resend init messages and to mark a thin access point OFFLINE: a gap of more
     * than 30 seconds counts as silence.
     */
    static final long SILENCE_TIMEOUT_MILLIS = 30_000;

    private final DatagramSocket slotSocket;
    private final DatagramSocket initSocket;

    /**
     * Reverse of addresses, used to find the access point of an incoming datagram by its exact
     * sender IP and port; the two maps are updated together.
     */
    private final Map<SocketAddress, Integer> accessPointIds = new ConcurrentHashMap<>();
    private final Map<Integer, InetSocketAddress> addresses = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted datagram for each id. These are concurrent maps because the
     * receiver threads use them while the other methods update them.
     */
    private final Map<Integer, Long> lastReceived = new ConcurrentHashMap<>();
    /**
     * Last status passed to each access point, so only changes are reported.
     */
    private final Map<Integer, ConnectionStatus> reportedStatus = new ConcurrentHashMap<>();

    public UDPAPDispatcher(AccessPointModel<UDPAccessPoint> model, int slotPort, int initPort) throws IOException {
        super(model);
        slotSocket = new DatagramSocket(slotPort);
        try {
            // If the init port cannot be opened, the slot socket is closed first so its port is
            // not left bound.
            initSocket = new DatagramSocket(initPort);
        } catch (IOException exc) {
            slotSocket.close();
            throw exc;
        }
    }

    @Override
    public void start() {
        super.start();
        startReceiver(slotSocket, true);
        startReceiver(initSocket, false);
        logger.info("Listening for thin access points on UDP port %d (slots) and %d (init)", slotSocket.getLocalPort(), initSocket.getLocalPort());
    }

    private void startReceiver(DatagramSocket socket, boolean toSend) {
        Thread receiver = new Thread(() -> {
            // One buffer per thread, reused for every datagram; dispatch finishes before the next
            // receive overwrites it. A datagram longer than 4096 bytes is cut off.
            byte[] buffer = new byte[4096];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException exc) {
                    // After innerShutdown closes the socket, receive throws and the loop ends
                    // without a warning.
                    if (!socket.isClosed()) {
                        logger.warn("UDP receive on port %d failed: %s", socket.getLocalPort(), exc.getMessage());
                    }
                    continue;
                }
                dispatch(packet, toSend);
            }
        }, "UDP AP receiver - " + socket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    private void dispatch(DatagramPacket packet, boolean toSend) {
        // A datagram from the right host but a different port finds no id and is dropped.
        Integer accessPointId = accessPointIds.get(packet.getSocketAddress());
        UDPAccessPoint accessPoint = accessPointId != null ? model.getAccessPoint(accessPointId) : null;
        if (accessPoint == null || !accessPoint.isRunning()) {
            if (logger.isDebugEnabled()) {
                logger.debug("Ignoring UDP packet from %s, no access point running for it", packet.getSocketAddress());
            }
            return;
        }
        // Recorded before processing, so a datagram that fails to process still counts as a sign
        // of life for isHeardFrom.
        lastReceived.put(accessPointId, System.currentTimeMillis());
        try {
            accessPoint.receivedMessage(packet, this, toSend);
        } catch (Exception exc) {
            logger.warn("AP %d: could not process UDP packet (%s)", accessPointId, exc.toString());
            logger.logExceptionIfDebugEnabled(exc);
        }
    }

    @Override
    public void forwardMessage(byte[] data, int len, int accessPointId) {
        InetSocketAddress address = addresses.get(accessPointId);
        if (address == null) {
            // With no known address for the id, the data is dropped without a log entry.
            return;
        }
        try {
            slotSocket.send(new DatagramPacket(data, len, address));
        } catch (IOException exc) {
            logger.warn("AP %d: could not send %d bytes to %s (%s)", accessPointId, len, address, exc.getMessage());
        }
    }

    @Override
    protected void createClientsIfNotPresentFor(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        for (ThinAccessPointConfiguration configuration : runningConfigurations) {
            // The InetSocketAddress constructor looks up the host name; an unresolved address is
            // skipped and looked up again the next time this method runs.
            InetSocketAddress address = new InetSocketAddress(configuration.getRemoteAddress(), configuration.getRemotePort());
            if (address.isUnresolved()) {
                logger.warn("AP %d: unknown address %s", configuration.getAccessPointId(), configuration.getRemoteAddress());
                continue;
            }
            InetSocketAddress known = addresses.put(configuration.getAccessPointId(), address);
            // When an id's address changes, the old reverse entry is dropped, so datagrams from
            // the old sender are no longer taken as this access point's.
            if (known != null && !known.equals(address)) {
                accessPointIds.remove(known);
            }
            accessPointIds.put(address, configuration.getAccessPointId());
        }
    }

    @Override
    protected void removeClientsWithNoConfigIn(Collection<ThinAccessPointConfiguration> runningConfigurations) {
        Set<Integer> running = new HashSet<>();
        for (ThinAccessPointConfiguration configuration : runningConfigurations) {
            running.add(configuration.getAccessPointId());
        }
        // Removing entries while iterating a ConcurrentHashMap key set is allowed;
        // addresses.remove returns the old address, so the reverse entry goes as well.
        for (Integer accessPointId : addresses.keySet()) {
            if (!running.contains(accessPointId)) {
                accessPointIds.remove(addresses.remove(accessPointId));
                lastReceived.remove(accessPointId);
                reportedStatus.remove(accessPointId);
            }
        }
    }

    @Override
    protected boolean shouldSendInitMessage(ThinAccessPointConfiguration configuration) {
        UDPAccessPoint accessPoint = model.getAccessPoint(configuration);
        // Example: a running access point that reported its firmware version but whose last
        // datagram is 31 seconds old gets the init message again.
        return addresses.containsKey(configuration.getAccessPointId()) && accessPoint != null
                && (!accessPoint.hasReceivedFirmwareVersion() || !isHeardFrom(configuration.getAccessPointId()));
    }

    @Override
    protected void sendInitMessage(ThinAccessPointConfiguration configuration) throws IOException {
        // Sent from the init socket, so the answer arrives there and is dispatched with toSend
        // false.
        initSocket.send(new DatagramPacket(INIT_MESSAGE, INIT_MESSAGE.length, addresses.get(configuration.getAccessPointId())));
        if (logger.isDebugEnabled()) {
            logger.debug("AP %d: init message sent", configuration.getAccessPointId());
        }
    }

    private boolean isHeardFrom(int accessPointId) {
        Long last = lastReceived.get(accessPointId);
        return last != null && System.currentTimeMillis() - last <= SILENCE_TIMEOUT_MILLIS;
    }

    @Override
    protected void checkConnectionStatus(ThinAccessPointConfiguration configuration) {
        UDPAccessPoint accessPoint = model.getAccessPoint(configuration);
        ConnectionStatus status = isHeardFrom(configuration.getAccessPointId()) ? ConnectionStatus.ONLINE : ConnectionStatus.OFFLINE;
        // put returns the previous status, which is null the first time, so the first check always
        // reports. The put is skipped when the model has no access point for the configuration.
        if (accessPoint != null && reportedStatus.put(configuration.getAccessPointId(), status) != status) {
            logger.info("AP %d: thin access point %s", configuration.getAccessPointId(), status);
            accessPoint.setConnectionStatus(status);
        }
    }

    @Override
    protected void innerShutdown() {
        // Closing the sockets is what stops both receiver loops.
        slotSocket.close();
        initSocket.close();
    }
}
