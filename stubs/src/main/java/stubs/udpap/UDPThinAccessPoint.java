/*
 * Stand-in for a UDP thin access point, the radio device that AccessPointController's UDP access
 * points drive. It binds its own address and port on loopback and sends its init packet
 * ([7, 0xAD, access point id (4 bytes, little-endian), firmware version byte, channel byte]) to the
 * controller's init port at start and whenever the controller asks for it ([1, 0xAC]). Each radio
 * slot it sends a slot request to the controller's slot port: the byte 174, then a ThinAP REPLY
 * packet without its length field holding the reply of the slot that just passed; the first
 * request after an init packet holds no reply but the restart flag and the slot to start at. The
 * ThinAP SYNC packets the controller sends back go to the radio. The radio and the labels in its
 * reach (--labels) are simulated by stubs.thinap.RadioLabels.
 */
package stubs.udpap;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;
import stubs.thinap.RadioLabels;

public class UDPThinAccessPoint implements Closeable {

    private static final int SLOT_REQUEST = 174;
    private static final int INIT = 0xAD;
    private static final int INIT_REQUEST = 0xAC;

    private final int apId;
    private final DatagramSocket socket;
    private final InetSocketAddress slotAddress;
    private final InetSocketAddress initAddress;
    private final RadioLabels radio = new RadioLabels(this::log);
    private final AtomicInteger syncs = new AtomicInteger();
    private volatile String firmware = "3.0.0";
    private volatile int channel = 3;
    private volatile long slotMillis = 20;
    private volatile boolean restartPending;
    private volatile boolean closed;

    public UDPThinAccessPoint(int apId, String address, int port, String controller, int slotPort, int initPort) throws IOException {
        this.apId = apId;
        this.socket = new DatagramSocket(new InetSocketAddress(address, port));
        this.slotAddress = new InetSocketAddress(controller, slotPort);
        this.initAddress = new InetSocketAddress(controller, initPort);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--ap-id") || !options.containsKey("--port")) {
            System.err.println("usage: UDPThinAccessPoint --ap-id N --port P [--address 127.0.0.1] [--controller 127.0.0.1] [--slot-port 7353] "
                    + "[--init-port 7999] [--firmware 3.0.0] [--channel 3] [--slot-ms 20] [--labels B3000001,B1000002:2.3.1]");
            System.exit(2);
        }
        UDPThinAccessPoint accessPoint = new UDPThinAccessPoint(Integer.parseInt(options.get("--ap-id")), options.getOrDefault("--address", "127.0.0.1"),
                Integer.parseInt(options.get("--port")), options.getOrDefault("--controller", "127.0.0.1"),
                Integer.parseInt(options.getOrDefault("--slot-port", "7353")), Integer.parseInt(options.getOrDefault("--init-port", "7999")));
        accessPoint.firmware = options.getOrDefault("--firmware", accessPoint.firmware);
        accessPoint.channel = Integer.parseInt(options.getOrDefault("--channel", "3"));
        accessPoint.slotMillis = Long.parseLong(options.getOrDefault("--slot-ms", "20"));
        for (String label : options.getOrDefault("--labels", "").split(",")) {
            if (!label.isEmpty()) {
                accessPoint.radio.addLabel(label);
            }
        }
        accessPoint.start();
    }

    /** The simulated radio and its labels. */
    public RadioLabels getRadio() {
        return radio;
    }

    public void start() throws IOException {
        log("UDP thin access point %d on %s, controller at %s (slots) and %s (init)", apId, socket.getLocalSocketAddress(), slotAddress, initAddress);
        Thread receiver = new Thread(this::receive, "udpap-receiver");
        receiver.setDaemon(true);
        receiver.start();
        sendInit();
        Thread slots = new Thread(this::runSlots, "udpap-slots");
        slots.setDaemon(false);
        slots.start();
    }

    private void sendInit() throws IOException {
        int firmwareByte = RadioLabels.firmwareByte(firmware);
        ByteBuffer init = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        init.put((byte) 7).put((byte) INIT).putInt(apId).put((byte) firmwareByte).put((byte) channel);
        restartPending = true;
        socket.send(new DatagramPacket(init.array(), init.capacity(), initAddress));
        log("init packet sent (firmware %s, channel %d)", firmware, channel);
    }

    private void receive() {
        byte[] buffer = new byte[65536];
        while (!closed) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                int length = packet.getLength();
                if (length == 2 && buffer[0] == 1 && (buffer[1] & 0xFF) == INIT_REQUEST) {
                    log("controller %s asks for the init packet", packet.getSocketAddress());
                    sendInit();
                } else if (length > 5 && buffer[4] == ThinAPPacketIdentifier.SYNC.header()) {
                    radio.takeSync(ByteBuffer.wrap(buffer, 5, length - 5).slice().order(ByteOrder.LITTLE_ENDIAN));
                    int count = syncs.incrementAndGet();
                    if (count <= 3 || count % 500 == 0) {
                        log("sync %d received (%d bytes)", count, length);
                    }
                } else {
                    log("unexpected datagram of %d bytes from %s", length, packet.getSocketAddress());
                }
            } catch (IOException | RuntimeException exc) {
                if (!closed) {
                    log("receive failed: %s", exc);
                }
            }
        }
    }

    private void runSlots() {
        int slot = 0;
        try {
            while (!closed) {
                Thread.sleep(slotMillis);
                byte[] request;
                if (restartPending) {
                    restartPending = false;
                    request = slotRequest(slot, null, true);
                } else {
                    request = slotRequest(slot, radio.replyFor(slot), false);
                    slot = (slot + 1) % SlotId.SLOT_COUNT;
                }
                socket.send(new DatagramPacket(request, request.length, slotAddress));
            }
        } catch (IOException | InterruptedException exc) {
            if (!closed) {
                log("slot requests stopped: %s", exc);
            }
        }
    }

    /**
     * 174, then the REPLY packet: type, first slot, reply count, restart flag and slot, reply
     * length, the reply.
     */
    private static byte[] slotRequest(int slot, byte[] reply, boolean restart) {
        int replyLength = reply != null ? reply.length : 0;
        ByteBuffer request = ByteBuffer.allocate(1 + 1 + 2 + 1 + 1 + 2 + 2 + replyLength).order(ByteOrder.LITTLE_ENDIAN);
        request.put((byte) SLOT_REQUEST).put(ThinAPPacketIdentifier.REPLY.header()).putShort((short) slot).put((byte) (reply != null ? 1 : 0))
                .put((byte) (restart ? 1 : 0)).putShort((short) (restart ? slot : 0)).putShort((short) replyLength);
        if (reply != null) {
            request.put(reply);
        }
        return request.array();
    }

    private void log(String format, Object... args) {
        System.out.println("[udpap " + apId + "] " + String.format(format, args));
    }

    @Override
    public void close() {
        closed = true;
        socket.close();
    }
}
