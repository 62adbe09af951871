/*
 * Stand-in for the communication daemon of the access point, which drives the radio and talks ThinAPV2.0
 * over TCP to SerialAccessPoint (AccessPointFactory's control and slot channel tasks). It listens on
 * loopback, answers the text handshake on each connection (Introduction for the control and the slot
 * channel, Configuration on the slot channel), then runs the slot channel in binary frames (4-byte
 * little-endian length, type byte, body): it sends a REPLY frame per radio slot and takes the frames the
 * access point sends. On the control channel it answers Config-Update requests and sends Info packets.
 * The radio and the labels in its reach (--labels) are simulated by RadioLabels, which reads each slot's
 * SYNC and builds the slot's reply; "event ADDRESS TYPE DATA" on standard input makes a label report an event.
 */
package stubs.thinap;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.tcp.InfoPacketHolder;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.TextConstants;
import at.draverel.toolkit.tcp.thinap.TextConstants.MessageType;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;
import at.draverel.toolkit.tcp.thinap.text.Keys;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacketKind;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CommunicationDaemon implements Closeable {

    private final int apId;
    private final ServerSocket serverSocket;
    private volatile String firmware = "3.0.0";
    private volatile String software = "1.0.0-standin";
    private volatile String deviceType = "ThinAP stand-in";
    private volatile int maxWindowSize = 14;
    private volatile int eslChannel = 3;
    private volatile String outputPower = "C";
    private volatile int initialSlot = 0;
    private volatile long slotMillis = 20;
    private volatile long infoMillis = 5000;

    private final List<String> events = new CopyOnWriteArrayList<>();
    private final RadioLabels radio = new RadioLabels(this::log);
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final AtomicInteger controlLosses = new AtomicInteger();
    private final AtomicInteger slotLosses = new AtomicInteger();
    private final AtomicInteger framesReceived = new AtomicInteger();
    private volatile String slotEndpoint = "";
    private volatile boolean closed;

    public CommunicationDaemon(int apId, int port) throws IOException {
        this.apId = apId;
        this.serverSocket = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("--ap-id")) {
            System.err.println("usage: CommunicationDaemon --ap-id N [--port 7353] [--firmware 3.0.0] [--channel 3] "
                    + "[--max-window-size 14] [--initial-slot 0] [--slot-ms 20] [--info-ms 5000] [--labels B3000001,B1000002:2.3.1]");
            System.exit(2);
        }
        CommunicationDaemon daemon = new CommunicationDaemon(Integer.parseInt(options.get("--ap-id")),
                Integer.parseInt(options.getOrDefault("--port", "7353")));
        daemon.firmware = options.getOrDefault("--firmware", daemon.firmware);
        daemon.eslChannel = Integer.parseInt(options.getOrDefault("--channel", "3"));
        daemon.maxWindowSize = Integer.parseInt(options.getOrDefault("--max-window-size", "14"));
        daemon.initialSlot = Integer.parseInt(options.getOrDefault("--initial-slot", "0"));
        daemon.slotMillis = Long.parseLong(options.getOrDefault("--slot-ms", "20"));
        daemon.infoMillis = Long.parseLong(options.getOrDefault("--info-ms", "5000"));
        for (String label : options.getOrDefault("--labels", "").split(",")) {
            if (!label.isEmpty()) {
                daemon.radio.addLabel(label);
            }
        }
        daemon.start();
        // "event ADDRESS TYPE DATA" on standard input: a label reports an event (e.g. a button press)
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 4 && words[0].equals("event")) {
                daemon.radio.queueEvent(words[1], Integer.parseInt(words[2]), Integer.parseInt(words[3]));
            } else if (!line.isBlank()) {
                System.err.println("usage: event ADDRESS TYPE DATA");
            }
        }
        try {
            // runs until the process is stopped
            Thread.currentThread().join();
        } catch (InterruptedException exc) {
            daemon.close();
        }
    }

    public void setSlotMillis(long slotMillis) {
        this.slotMillis = slotMillis;
    }

    public void setInfoMillis(long infoMillis) {
        this.infoMillis = infoMillis;
    }

    /** The simulated radio and its labels. */
    public RadioLabels getRadio() {
        return radio;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** What happened so far, one line per event, as also printed. */
    public List<String> getEvents() {
        return events;
    }

    public void start() {
        log("ThinAP stand-in for access point %d listening on %s:%d", apId, serverSocket.getInetAddress().getHostAddress(), getPort());
        Thread acceptor = new Thread(this::acceptLoop, "thinap-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread connection = new Thread(() -> serve(socket), "thinap-" + socket.getPort());
                connection.setDaemon(true);
                connection.start();
            } catch (IOException exc) {
                if (!closed) {
                    log("accept failed: %s", exc.getMessage());
                }
            }
        }
    }

    private void serve(Socket socket) {
        String channel = "connection " + socket.getPort();
        boolean slot = false;
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            DataInputStream input = new DataInputStream(in);
            TextPacket introduction = TextPacket.read(input);
            if (!introduction.is(ThinAPTextPacketKind.REQUEST, MessageType.INTRODUCTION)) {
                log("%s: expected an Introduction request, got %s", channel, introduction);
                return;
            }
            String channelType = introduction.get("Channel-Type");
            slot = CommunicationChannelType.SLOT.getText().equals(channelType);
            channel = slot ? "slot channel" : "control channel";
            boolean accepted = String.valueOf(apId).equals(introduction.get("Ap-Id")) && "2".equals(introduction.get("Protocol-Version"))
                    && (slot || CommunicationChannelType.CONFIG_CONTROL.getText().equals(channelType));
            send(out, introductionResponse(accepted));
            if (!accepted) {
                log("%s: refused introduction (Channel-Type %s, Ap-Id %s, Protocol-Version %s)", channel, channelType,
                        introduction.get("Ap-Id"), introduction.get("Protocol-Version"));
                return;
            }
            log("%s: introduction of access point %d answered", channel, apId);
            if (slot) {
                serveSlot(s, input, out);
            } else {
                serveControl(input, out);
            }
        } catch (EOFException exc) {
            log("%s: closed by the access point", channel);
        } catch (IOException exc) {
            if (!closed) {
                log("%s: %s", channel, exc.getMessage());
            }
        } finally {
            sockets.remove(socket);
            if (!closed) {
                (slot ? slotLosses : controlLosses).incrementAndGet();
            }
            if (slot) {
                slotEndpoint = "";
            }
        }
    }

    private byte[] introductionResponse(boolean accepted) {
        TextPacket response = new TextPacket(ThinAPTextPacketKind.RESPONSE, MessageType.INTRODUCTION);
        response.put("Response-Code", accepted ? TextConstants.ResponseCode.SUCCESS : TextConstants.ResponseCode.ERROR);
        response.put("Ap-Id", String.valueOf(apId));
        response.put("Protocol-Version", "2");
        response.put("Firmware", firmware);
        response.put("Software", software);
        response.put("Device-Type", deviceType);
        response.put("Max-Window-Size", String.valueOf(maxWindowSize));
        response.put("Esl-Channel", String.valueOf(eslChannel));
        return response.toBytes();
    }

    private void serveControl(DataInputStream input, OutputStream out) throws IOException {
        Thread info = new Thread(() -> {
            try {
                while (!closed) {
                    TextPacket packet = new TextPacket(ThinAPTextPacketKind.ONE_WAY, MessageType.INFO);
                    packet.put("Controller", "0");
                    packet.put("TCP-Slot-Connection-Loss", String.valueOf(slotLosses.get()));
                    packet.put("TCP-Control-Connection-Loss", String.valueOf(controlLosses.get()));
                    packet.put("Skipped-Slots", "0");
                    if (!slotEndpoint.isEmpty()) {
                        // a header line needs a value, so the header is left out while no slot channel is up
                        packet.put(InfoPacketHolder.SLOT_REMOTE_ENDPOINT, slotEndpoint);
                    }
                    send(out, packet.toBytes());
                    Thread.sleep(infoMillis);
                }
            } catch (IOException | InterruptedException exc) {
                // connection gone
            }
        }, "thinap-info");
        info.setDaemon(true);
        info.start();
        while (true) {
            TextPacket request = TextPacket.read(input);
            if (request.is(ThinAPTextPacketKind.REQUEST, MessageType.CONFIG_UPDATE)) {
                String channel = request.get("Esl-Channel");
                TextPacket response = new TextPacket(ThinAPTextPacketKind.RESPONSE, MessageType.CONFIG_UPDATE);
                try {
                    if (channel != null) {
                        eslChannel = Integer.parseInt(channel);
                    }
                    if (request.get("Output-Power") != null) {
                        outputPower = request.get("Output-Power");
                    }
                    response.put("Response-Code", TextConstants.ResponseCode.SUCCESS);
                    log("control channel: configuration updated (channel %d, output power %s)", eslChannel, outputPower);
                } catch (NumberFormatException exc) {
                    response.put("Response-Code", TextConstants.ResponseCode.ERROR);
                    response.put("Parse-Error-Fields", "Esl-Channel");
                }
                send(out, response.toBytes());
            } else {
                log("control channel: unhandled %s", request);
            }
        }
    }

    private void serveSlot(Socket socket, DataInputStream input, OutputStream out) throws IOException {
        TextPacket configuration = TextPacket.read(input);
        if (!configuration.is(ThinAPTextPacketKind.REQUEST, MessageType.CONFIGURATION)) {
            log("slot channel: expected a Configuration request, got %s", configuration);
            return;
        }
        TextPacket response = new TextPacket(ThinAPTextPacketKind.RESPONSE, MessageType.CONFIGURATION);
        response.put("Response-Code", TextConstants.ResponseCode.SUCCESS);
        response.put("Initial-Slot", String.format("%02X", initialSlot));
        send(out, response.toBytes());
        slotEndpoint = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        log("slot channel: configuration answered (initial slot %d), switched to binary", initialSlot);

        Thread replies = new Thread(() -> {
            int slotId = initialSlot;
            try {
                // the access point reads the configuration answer as text first; binary frames
                // must not arrive in the same read
                Thread.sleep(Math.max(slotMillis, 200));
                while (!closed) {
                    send(out, replyFrame(slotId, new byte[][] { radio.replyFor(slotId) }));
                    slotId = (slotId + 1) % SlotId.SLOT_COUNT;
                    Thread.sleep(slotMillis);
                }
            } catch (IOException | InterruptedException exc) {
                // connection gone
            }
        }, "thinap-slots");
        replies.setDaemon(true);
        replies.start();

        while (true) {
            byte[] lengthBytes = new byte[4];
            input.readFully(lengthBytes);
            int length = ByteBuffer.wrap(lengthBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (length < 1 || length > (1 << 20)) {
                log("slot channel: invalid frame length %d, closing", length);
                return;
            }
            byte[] frame = new byte[length];
            input.readFully(frame);
            onFrame(frame[0] & 0xFF, ByteBuffer.wrap(frame, 1, length - 1).slice().order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    /**
     * Takes one binary frame of the access point: SYNC frames go to the radio.
     */
    protected void onFrame(int type, ByteBuffer body) {
        if (type == ThinAPPacketIdentifier.SYNC.header()) {
            radio.takeSync(body.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        }
        int count = framesReceived.incrementAndGet();
        if (count <= 3 || count % 100 == 0) {
            log("slot channel: binary frame %d received (type %s, %d bytes)", count, ThinAPPacketIdentifier.from((byte) type), body.remaining());
        }
    }

    /**
     * A REPLY frame: length, type, first slot id, reply count, restart flag and slot, reply length, replies.
     */
    public static byte[] replyFrame(int firstSlotId, byte[][] replies) {
        int replyLength = replies[0].length;
        int length = 1 + 2 + 1 + 1 + 2 + 2 + replies.length * replyLength;
        ByteBuffer buffer = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length).put(ThinAPPacketIdentifier.REPLY.header()).putShort((short) firstSlotId).put((byte) replies.length).put((byte) 0).putShort((short) 0)
                .putShort((short) replyLength);
        for (byte[] reply : replies) {
            buffer.put(reply, 0, replyLength);
        }
        return buffer.array();
    }

    private static void send(OutputStream out, byte[] data) throws IOException {
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    private void log(String format, Object... args) {
        String line = String.format(format, args);
        events.add(line);
        System.out.println("[thinap] " + line);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        serverSocket.close();
        for (Socket socket : sockets) {
            socket.close();
        }
    }

    /** A ThinAP text packet: kind line, Message-Type line, headers, blank line. */
    static final class TextPacket {
        final String kind;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        TextPacket(ThinAPTextPacketKind kind, String type) {
            this(kind.getText(), type);
        }

        private TextPacket(String kind, String type) {
            this.kind = kind;
            this.type = type;
        }

        boolean is(ThinAPTextPacketKind kind, String type) {
            return kind.getText().equals(this.kind) && type.equals(this.type);
        }

        String get(String key) {
            return headers.get(key);
        }

        void put(String key, String value) {
            headers.put(key, value);
        }

        byte[] toBytes() {
            StringBuilder text = new StringBuilder(kind).append(TextConstants.NEW_LINE);
            text.append(Keys.MESSAGE_TYPE).append(TextConstants.KEY_VALUE_SEPARATOR).append(type).append(TextConstants.NEW_LINE);
            headers.forEach((key, value) -> text.append(key).append(TextConstants.KEY_VALUE_SEPARATOR).append(value).append(TextConstants.NEW_LINE));
            return text.append(TextConstants.NEW_LINE).toString().getBytes(TextConstants.ENCODING);
        }

        static TextPacket read(DataInputStream input) throws IOException {
            String kind = readLine(input);
            String typeLine = readLine(input);
            String typePrefix = Keys.MESSAGE_TYPE + TextConstants.KEY_VALUE_SEPARATOR;
            if (!typeLine.startsWith(typePrefix)) {
                throw new IOException("not a text packet: " + kind + " / " + typeLine);
            }
            TextPacket packet = new TextPacket(kind, typeLine.substring(typePrefix.length()));
            for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
                int separator = line.indexOf(TextConstants.KEY_VALUE_SEPARATOR);
                if (separator > 0) {
                    packet.put(line.substring(0, separator), line.substring(separator + TextConstants.KEY_VALUE_SEPARATOR.length()));
                }
            }
            return packet;
        }

        private static String readLine(DataInputStream input) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int previous = -1;
            while (true) {
                int next = input.read();
                if (next < 0) {
                    throw new EOFException();
                }
                if (previous == '\r' && next == '\n') {
                    byte[] bytes = line.toByteArray();
                    return new String(bytes, 0, bytes.length - 1, TextConstants.ENCODING);
                }
                line.write(next);
                previous = next;
            }
        }

        @Override
        public String toString() {
            return kind + " " + type + " " + headers;
        }
    }
}
