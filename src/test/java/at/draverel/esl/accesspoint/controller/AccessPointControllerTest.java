/*
 * Runs the UDP access point controller end to end, and runs its command line in child JVMs. The
 * first test loads a two-entry XML configuration and adds each access point to the controller. It
 * starts two UDPThinAccessPoint peers at different times, posts a roaming table to each access
 * point's web service, and polls the join requests until both labels are accepted. It then checks
 * that shutdown closes the web services. The second test starts the controller's main class with
 * --help, and StopDriver, which starts one access point and calls AccessPointController.stop; it
 * checks their exit codes and printed output.
 */
package at.draverel.esl.accesspoint.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointController;
import at.draverel.toolkit.log.ESLLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.udpap.UDPThinAccessPoint;

/**
 * The controller without GUI: a configuration file of two thin access points (stand-ins on
 * 127.0.0.1 and 127.0.0.2), each access point with its own web service; --help; stop.
 */
class AccessPointControllerTest {

    @Test
    void configuredAccessPointsTakeInitPacketsAndSlotRequests(@TempDir Path directory) throws Exception {
        // Each port is found by binding port 0 and releasing it, so the controller and peers can
        // bind it afterwards.
        int slotPort = freeUdpPort();
        int initPort = freeUdpPort();
        int[] apPorts = { freeUdpPort(), freeUdpPort() };
        // ConfigurationLoader numbers web services from this base, so access point 101 serves on
        // httpPort and 102 on httpPort + 1; both ports must be free.
        int httpPort = freeTcpPortPair();
        Path file = directory.resolve("aps.xml");
        Files.writeString(file, "<access-point-controller><access-point id=\"101\" address=\"127.0.0.1\" port=\"" + apPorts[0] + "\"/>"
                + "<access-point id=\"102\" address=\"127.0.0.2\" port=\"" + apPorts[1] + "\"/></access-point-controller>");

        UDPAccessPointController controller = new UDPAccessPointController(true, slotPort, initPort, null);
        // Each peer gets its own id, address and port plus the controller's slot and init ports on
        // 127.0.0.1. Try-with-resources closes both peers before the finally block shuts the
        // controller down.
        try (UDPThinAccessPoint first = new UDPThinAccessPoint(101, "127.0.0.1", apPorts[0], "127.0.0.1", slotPort, initPort);
                UDPThinAccessPoint second = new UDPThinAccessPoint(102, "127.0.0.2", apPorts[1], "127.0.0.1", slotPort, initPort)) {
            first.getRadio().addLabel("B3000011");
            second.getRadio().addLabel("B1000022:2.3.1");
            // the first thin access point is up before the controller, the second after it
            first.start();
            for (ThinAccessPointConfiguration configuration : new ConfigurationLoader(httpPort).loadConfigurationsFromFiles(List.of(file.toString()))) {
                controller.addAccessPoint(configuration);
            }
            // Adding an access point whose id is already registered is refused with
            // InitializationException.
            assertThrows(at.draverel.toolkit.InitializationException.class,
                    () -> controller.addAccessPoint(controller.getModel().getAccessPoint(101).getConfiguration()));
            second.start();
            // slot requests count only after an accepted init packet, so a joined label shows both taken
            String[] labels = { "B3000011", "B1000022" };
            for (int index = 0; index < 2; index++) {
                // Assigns label index to access point 101 + index, with that access point on
                // channel 3 and accept-all-labels off.
                send(httpPort + index, "roamingtable.xml", "<roaming-table accept-all-labels=\"false\" ping-interval=\"60\" valid-for-minutes=\"60\">"
                        + "<channel-table><channel-entry access-point=\"" + (101 + index) + "\" channel=\"3\"/></channel-table><roaming-assignments>"
                        + "<roaming address=\"" + labels[index] + "\" access-point=\"" + (101 + index) + "\"/></roaming-assignments></roaming-table>");
            }
            for (int index = 0; index < 2; index++) {
                // Joins complete asynchronously, so the join request list is polled until the
                // label's status reads ACCEPTED.
                await(httpPort + index, "//join-request[@address='" + labels[index] + "']/@status", "ACCEPTED", "joinrequests.xml");
            }
        } finally {
            controller.shutdown();
        }
        // After shutdown both web service ports must refuse connections; a successful connect is
        // closed at once and fails the assertion.
        for (int port : new int[] { httpPort, httpPort + 1 }) {
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close(), "web service on " + port + " still open");
        }
    }

    @Test
    void helpPrintsTheOptionsAndStopEndsTheAccessPoints() throws Exception {
        // --help must exit with 0 after printing all three options.
        Process help = java(AccessPointController.class.getName(), "--help");
        String output = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, help.waitFor());
        assertTrue(output.contains("--config") && output.contains("--nogui") && output.contains("--help"), output);

        // StopDriver runs in its own JVM on fresh ports. The 60-second wait keeps a hang from
        // blocking the test, and the output is read only after the process has ended.
        Process stop = java(StopDriver.class.getName(), String.valueOf(freeUdpPort()), String.valueOf(freeUdpPort()),
                String.valueOf(freeTcpPortPair()));
        assertTrue(stop.waitFor(60, TimeUnit.SECONDS));
        output = new String(stop.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, stop.exitValue(), output);
        assertTrue(output.contains("Stopping access point 7"), output);
        // The stop message must follow the start line, showing that stop acted on the running
        // access point.
        assertTrue(output.indexOf("Stopping access point 7") > output.indexOf("access point 7 started"), output);
    }

    /**
     * Starts one access point on the given ports and calls AccessPointController.stop.
     */
    static class StopDriver {
        /**
         * Takes args[0] and args[1] as the slot and init ports and args[2] as the web service
         * port, then passes the same args on to AccessPointController.stop.
         */
        public static void main(String[] args) throws Exception {
            ESLLogger.initLogger(true);
            UDPAccessPointController controller = new UDPAccessPointController(true, Integer.parseInt(args[0]), Integer.parseInt(args[1]), null);
            controller.addAccessPoint(new ThinAccessPointConfiguration(7, new StandaloneThinAccessPointWebServerConfiguration(Integer.parseInt(args[2])),
                    "127.0.0.1", 7353, false));
            System.out.println("access point 7 started");
            AccessPointController.stop(args);
        }
    }

    /**
     * Launches mainClass with the running JVM's java binary and class path; stderr is merged into
     * stdout so one read captures all output.
     */
    private static Process java(String mainClass, String... args) throws IOException {
        List<String> command = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    /**
     * The port is free only at the moment of return; another process could take it before the
     * caller binds it.
     */
    private static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * A free port whose next port is free too.
     */
    private static int freeTcpPortPair() throws IOException {
        // Retries until an ephemeral port and the port right after it can both be bound; both
        // sockets are closed before the port is returned.
        while (true) {
            try (ServerSocket socket = new ServerSocket(0); ServerSocket next = new ServerSocket(socket.getLocalPort() + 1)) {
                return socket.getLocalPort();
            } catch (IOException exc) {
                // next port taken, try another
            }
        }
    }

    /**
     * POSTs the body to /service/resource on the given web service and requires 202 Accepted.
     */
    private static void send(int port, String resource, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/" + resource).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(202, connection.getResponseCode(), resource);
    }

    /**
     * Polls the resource every 200 ms for up to 30 seconds and evaluates the XPath expression as a
     * string. IOExceptions such as a refused connection are recorded and retried, while XML parse
     * errors end the test at once.
     */
    private static void await(int port, String expression, String value, String resource) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        String last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/" + resource).openConnection();
                last = XPathFactory.newInstance().newXPath().evaluate(expression, DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(connection.getInputStream().readAllBytes())));
                if (value.equals(last)) {
                    return;
                }
            } catch (IOException exc) {
                last = exc.toString();
            }
            Thread.sleep(200);
        }
        // On timeout, the failure message shows the last value or exception text.
        assertEquals(value, last, expression + " on port " + port);
    }
}
