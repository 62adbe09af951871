/*
 * Drives ThinAPProtocolV20Strategy over a real loopback TCP connection, with the test itself
 * acting as the access point. Each test starts a TCPCore and lets a TCPCommunicationChannel
 * connect to a local ServerSocket. It then reads the text requests the strategy sends and answers
 * with scripted text or binary frames. The settings list records, in order, what
 * SlotChannelHandler passes to the AccessPointSettingsReceiver, and start and stop build and tear
 * down the core, server and accepted socket around every test.
 */
package at.draverel.esl.accesspoint.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.core.WirelessChannel;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;
import at.draverel.toolkit.tcp.thinap.ThinAPReplyPacket;
import at.draverel.toolkit.tcp.thinap.text.ThinAPTextPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.thinap.CommunicationDaemon;

/**
 * The ThinAP V2.0 rules on a real TCP connection to a scripted peer: the slot channel handshake
 * and the binary framing.
 */
class ThinAPProtocolTest {

    private TCPCore core;
    private ServerSocket server;
    private Socket peer;
    /**
     * Receives firmware, window size and channel in call order, so assertions can check both the
     * values and their order.
     */
    private final List<Object> settings = new ArrayList<>();

    private final AccessPointSettingsReceiver receiver = new AccessPointSettingsReceiver() {
        @Override
        public void updateFirmaware(Version firmwareVersion) {
            settings.add(firmwareVersion.toString());
        }

        @Override
        public void updateMaxAllowedWindowSize(int maxAllowedWindowSize) {
            settings.add(maxAllowedWindowSize);
        }

        @Override
        public void updateChannel(WirelessChannel channel) {
            settings.add(channel);
        }
    };

    @BeforeEach
    void start() throws IOException {
        core = new TCPCore(TCPCoreConfig.createAccessPointDefault());
        core.start();
        // Loopback only, ephemeral port, backlog 1; connect accepts one channel at a time.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void stop() throws IOException {
        core.shutdown();
        server.close();
        if (peer != null) {
            peer.close();
        }
    }

    /**
     * The strategy is set before establishConnection so the handshake the channel starts uses it.
     * Both accept and later reads time out after 5 seconds, so a silent strategy fails the test
     * instead of hanging it.
     */
    private void connect(ThinAPProtocolV20Strategy strategy) throws IOException {
        TCPCommunicationChannel channel = new TCPCommunicationChannel(TCPCoreConfig.createAccessPointDefault());
        core.register(channel);
        channel.setProtocolStrategy(strategy);
        channel.establishConnection("127.0.0.1", server.getLocalPort(), core);
        server.setSoTimeout(5000);
        peer = server.accept();
        peer.setSoTimeout(5000);
    }

    /**
     * Reads one byte at a time until the blank line that ends a text message, so bytes of a
     * following message are never consumed; end of stream throws.
     */
    private String readText() throws IOException {
        InputStream in = peer.getInputStream();
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (!text.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0) {
                throw new IOException("closed");
            }
            text.write(next);
        }
        return text.toString(StandardCharsets.US_ASCII);
    }

    /**
     * Scripts are written with plain newlines; each is sent as CRLF, the line end the text
     * messages use.
     */
    private void send(String text) throws IOException {
        peer.getOutputStream().write(text.replace("\n", "\r\n").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A successful introduction answer with firmware 3.1.0, window size 8 and ESL channel 4, the
     * values the first test expects to be recorded.
     */
    private static String introduction(int apId) {
        return "RESPONSE\nMessage-Type: Introduction\nResponse-Code: SUCCESS\nAp-Id: " + apId + "\nProtocol-Version: 2\nFirmware: 3.1.0\n"
                + "Software: 1.0\nDevice-Type: test\nMax-Window-Size: 8\nEsl-Channel: 4\n\n";
    }

    /**
     * True on end of stream; any byte received yields false, and silence past the 5-second timeout
     * throws.
     */
    private boolean peerClosed() throws IOException {
        return peer.getInputStream().read() < 0;
    }

    @Test
    void slotHandshakeAsksForConfigurationOnlyFromItsOwnAccessPoint() throws IOException {
        ThinAPProtocolV20Strategy strategy = new ThinAPProtocolV20Strategy(4096, CommunicationChannelType.SLOT, 8);
        strategy.setTextPacketDestinationStrategy(new SlotChannelHandler(8, receiver, null));
        connect(strategy);
        String request = readText();
        assertTrue(request.startsWith("REQUEST\r\nMessage-Type: Introduction\r\n"), request);
        assertTrue(request.contains("Channel-Type: Slot\r\nAp-Id: 8\r\nProtocol-Version: 2\r\n"), request);

        // An answer from access point 8 moves the handshake on to the configuration request and
        // reports the settings in the order firmware, window size, channel.
        send(introduction(8));
        assertEquals("REQUEST\r\nMessage-Type: Configuration\r\n\r\n", readText());
        assertEquals(List.of("3.1.0", 8, WirelessChannel.CHANNEL_4), settings);
    }

    @Test
    void slotHandshakeClosesOnAnotherAccessPointOrAFailure() throws IOException {
        // A different access point id and an ERROR response code each make the strategy close the
        // connection without passing any setting on; each round reconnects with a fresh strategy.
        for (String answer : new String[] { introduction(9), introduction(8).replace("SUCCESS", "ERROR") }) {
            ThinAPProtocolV20Strategy strategy = new ThinAPProtocolV20Strategy(4096, CommunicationChannelType.SLOT, 8);
            strategy.setTextPacketDestinationStrategy(new SlotChannelHandler(8, receiver, null));
            connect(strategy);
            readText();
            send(answer);
            assertTrue(peerClosed());
            assertTrue(settings.isEmpty());
        }
    }

    @Test
    void binaryFramesAreJoinedAcrossReadsAndABadLengthCloses() throws Exception {
        ThinAPProtocolV20Strategy strategy = new ThinAPProtocolV20Strategy(4096, CommunicationChannelType.SLOT, 8);
        BlockingQueue<TCPPacket> packets = new LinkedBlockingQueue<>();
        // Switching to binary is left to the text handler, which does it when the configuration
        // response arrives.
        strategy.setTextPacketDestinationStrategy(packet -> {
            if (((ThinAPTextPacket) packet).getType() == ThinAPPacketIdentifier.CONFIGURATION_RESPONSE) {
                strategy.switchToBinary();
            }
        });
        strategy.setBinaryPacketDestinationStrategy(packets::add);
        connect(strategy);
        readText();
        send("RESPONSE\nMessage-Type: Configuration\nResponse-Code: SUCCESS\nInitial-Slot: 0A\n\n");
        // Gives the strategy time to switch to binary before any frame bytes arrive.
        Thread.sleep(200);

        byte[] frame = CommunicationDaemon.replyFrame(10, new byte[][] { { 1, 2, 3, 4 }, { 5, 6, 7, 8 } });
        // Sends only the first 6 bytes; the strategy must hold the partial frame, so no packet
        // appears within 100 ms.
        peer.getOutputStream().write(frame, 0, 6);
        peer.getOutputStream().flush();
        Thread.sleep(100);
        assertNull(packets.poll());
        peer.getOutputStream().write(frame, 6, frame.length - 6);
        // The remaining bytes complete one reply packet starting at slot 10 with two slot replies;
        // the second block belongs to slot 11.
        ThinAPReplyPacket reply = (ThinAPReplyPacket) packets.poll(5, TimeUnit.SECONDS);
        assertEquals(10, reply.getFirstSlotId());
        assertEquals(2, reply.getSlotReplyCount());
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, reply.getReplyDataById(11));

        // Four bytes read as an oversized length make the strategy drop the connection.
        peer.getOutputStream().write(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x7F });
        assertTrue(peerClosed());
    }
}
