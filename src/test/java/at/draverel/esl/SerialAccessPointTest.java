package at.draverel.esl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.admin.platform.config.storage.HSQLDBPlatformStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import joptsimple.OptionException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import stubs.thinap.CommunicationDaemon;

/**
 * SerialAccessPoint started as a user starts it, against the communication daemon stand-in: the
 * ThinAP handshake on both channels, binary slot traffic and the XML web service.
 */
class SerialAccessPointTest {

    @TempDir
    static Path directory;

    static CommunicationDaemon daemon;

    static int httpPort;

    @BeforeAll
    static void start() throws Exception {
        daemon = new CommunicationDaemon(7, 0);
        // Short slot and info intervals keep the handshake and status updates within the polling
        // deadlines.
        daemon.setSlotMillis(50);
        daemon.setInfoMillis(500);
        daemon.start();
        HSQLDBPlatformStorage storage = new HSQLDBPlatformStorage(directory.resolve("platform").toString());
        storage.setValue("system.id", "7");
        storage.setValue("config.thinap.port", String.valueOf(daemon.getPort()));
        storage.setValue("config.wireless.channel", "5");
        // Must be set before main, which locates the platform storage through this property.
        System.setProperty(HSQLDBPlatformStorage.PATH_PROPERTY, directory.resolve("platform").toString());
        // A port the system reports free is released again so that the web service can bind it.
        httpPort = freePort();
        // main returns once the service runs, and the tests reach it over HTTP from then on.
        SerialAccessPoint.main(new String[] { "--port", String.valueOf(httpPort), "--serial", "ttyS1" });
    }

    @AfterAll
    static void stop() throws IOException {
        daemon.close();
    }

    @Test
    void handshakesWithTheDaemonAndServesXml() throws Exception {
        // Both channel handshakes happen in the background, so the test waits for the daemon's
        // configuration events before checking the introductions.
        awaitEvent("slot channel: configuration answered");
        awaitEvent("control channel: configuration updated (channel 5");
        assertTrue(daemon.getEvents().contains("slot channel: introduction of access point 7 answered"));
        assertTrue(daemon.getEvents().contains("control channel: introduction of access point 7 answered"));

        Document status = get("status.xml");
        assertEquals("service-status", status.getDocumentElement().getTagName());
        assertEquals("7", property(status, "id"));
        // The daemon connection state is reported only after a while, so status.xml is polled for
        // it.
        awaitProperty("comm-daemon-status", "CONNECTED");
        assertEquals("3.0.0", property(get("status.xml"), "firmware-version"));
        assertEquals("labels", get("labels.xml").getDocumentElement().getTagName());
        assertEquals("update-tasks", get("updatetasks.xml").getDocumentElement().getTagName());
        assertEquals("join-requests", get("joinrequests.xml").getDocumentElement().getTagName());
        // A resource that does not exist under /service answers 404.
        assertEquals(404, connect("GET", "nothing.xml", null, null).getResponseCode());
    }

    @Test
    void firmwareUpdateAndSystemAttributesGoToThePlatformStorage() throws Exception {
        byte[] firmware = FirmwareFiles.signedFirmwareXml();
        // Protected POST resources answer 401 without credentials and with wrong ones.
        assertEquals(401, connect("POST", "firmware.xml", null, firmware).getResponseCode());
        assertEquals(401, connect("POST", "identify.xml", null, null).getResponseCode());
        assertEquals(401, connect("POST", "broadcast.xml", "admin:wrong", null).getResponseCode());
        try {
            HttpURLConnection upload = connect("POST", "firmware.xml", "admin:admin", firmware);
            assertEquals(200, upload.getResponseCode());
            assertTrue(new String(upload.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("status=\"QUEUED\""));
            // Flipping one bit in the middle of the signed document gets the upload rejected with
            // 400.
            firmware[firmware.length / 2] ^= 1;
            assertEquals(400, connect("POST", "firmware.xml", "admin:admin", firmware).getResponseCode());
        } finally {
            // Runs even when an assertion fails, so no uploaded file stays in the working
            // directory.
            FirmwareFiles.deleteUploaded();
        }
        // The queued update is read straight from the BACKEND_TASKS table in the storage's
        // database file.
        try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + directory.resolve("platform"), "SA", "");
                ResultSet tasks = connection.createStatement().executeQuery("SELECT TASK, ARGUMENT, STATUS FROM BACKEND_TASKS")) {
            assertTrue(tasks.next());
            assertEquals("FirmwareUpdateTask", tasks.getString(1));
            assertEquals("firmware/fw_upload.xml", tasks.getString(2));
            assertEquals("QUEUED", tasks.getString(3));
        }

        assertEquals(200, connect("POST", "system.xml?forbid-join=true", "admin:admin", null).getResponseCode());
        // A fresh storage object on the same path reads the flag that the service saved.
        assertEquals("true", new HSQLDBPlatformStorage(directory.resolve("platform").toString()).getValue("system.forbid-join"));
    }

    @Test
    void unknownOptionAndMissingIdEndTheStart(@TempDir Path empty) throws Exception {
        // The option parser throws on the unknown option before anything starts.
        assertThrows(OptionException.class, () -> SerialAccessPoint.main(new String[] { "--bogus", "9600" }));
        String path = System.getProperty(HSQLDBPlatformStorage.PATH_PROPERTY);
        // An empty storage folder holds no system id.
        System.setProperty(HSQLDBPlatformStorage.PATH_PROPERTY, empty.resolve("platform").toString());
        try {
            int port = freePort();
            SerialAccessPoint.main(new String[] { "--port", String.valueOf(port) });
            // Without an id, main returns without opening the web port, so connecting is refused.
            assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close());
        } finally {
            // Restores the shared storage path for the other tests.
            System.setProperty(HSQLDBPlatformStorage.PATH_PROPERTY, path);
        }
    }

    static void awaitEvent(String prefix) throws InterruptedException {
        // Checks every 50 ms for up to 15 s. A failure lists every event the daemon has recorded.
        long deadline = System.currentTimeMillis() + 15000;
        while (daemon.getEvents().stream().noneMatch(event -> event.startsWith(prefix))) {
            assertTrue(System.currentTimeMillis() < deadline, "no daemon event " + prefix + " in " + daemon.getEvents());
            Thread.sleep(50);
        }
    }

    static void awaitProperty(String name, String value) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        // Fetches status.xml anew each round. Each fetch must answer 200, or get fails at once.
        while (!value.equals(property(get("status.xml"), name))) {
            assertTrue(System.currentTimeMillis() < deadline, name + " never became " + value);
            Thread.sleep(200);
        }
    }

    /**
     * Returns the text of the first property element whose name attribute matches, or null when
     * none does.
     */
    static String property(Document document, String name) {
        org.w3c.dom.NodeList properties = document.getElementsByTagName("property");
        for (int index = 0; index < properties.getLength(); index++) {
            org.w3c.dom.Element property = (org.w3c.dom.Element) properties.item(index);
            if (property.getAttribute("name").equals(name)) {
                return property.getTextContent();
            }
        }
        return null;
    }

    static Document get(String resource) throws Exception {
        HttpURLConnection connection = connect("GET", resource, null, null);
        assertEquals(200, connection.getResponseCode());
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(connection.getInputStream().readAllBytes()));
    }

    static HttpURLConnection connect(String method, String resource, String user, byte[] body) throws IOException {
        // Builds the request only. Writing a body or asking for the response code is what sends
        // it.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/service/" + resource).openConnection();
        connection.setRequestMethod(method);
        if (user != null) {
            // Basic authentication sends the base64 form of the user:password string.
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body);
        }
        return connection;
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
