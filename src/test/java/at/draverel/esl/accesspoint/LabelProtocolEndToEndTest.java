package at.draverel.esl.accesspoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.SerialAccessPoint;
import at.draverel.esl.admin.platform.config.storage.HSQLDBPlatformStorage;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

import stubs.thinap.CommunicationDaemon;

/**
 * The label protocol through SerialAccessPoint's web service, against the daemon stand-in holding
 * two labels: joins, roaming table, image tasks, a label event, abort, remove, an unknown label.
 */
class LabelProtocolEndToEndTest {

    /**
     * Chosen by the test before any request; send and get build every URL from it.
     */
    private int port;

    @Test
    void labelsJoinAndTakeTheirTasks(@TempDir Path directory) throws Exception {
        try (CommunicationDaemon daemon = new CommunicationDaemon(9, 0)) {
            daemon.getRadio().addLabel("B3000011");
            // The second label carries a firmware version after the colon, which its ping later
            // reports.
            daemon.getRadio().addLabel("B1000012:2.3.1");
            daemon.setSlotMillis(30);
            daemon.start();
            HSQLDBPlatformStorage storage = new HSQLDBPlatformStorage(directory.resolve("platform").toString());
            storage.setValue("system.id", "9");
            storage.setValue("config.thinap.port", String.valueOf(daemon.getPort()));
            System.setProperty(HSQLDBPlatformStorage.PATH_PROPERTY, directory.resolve("platform").toString());
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            SerialAccessPoint.main(new String[] { "--port", String.valueOf(port) });
            // Zero assigned labels also shows the service answers, since await keeps retrying
            // through connection errors until then.
            await("count(//label)", "0", "labels/assigned.xml");

            // Assigns both labels to access point 9 on channel 4 with accept-all-labels off, so
            // only the listed labels are accepted.
            send("POST", "roamingtable.xml", "<roaming-table accept-all-labels=\"false\" ping-interval=\"60\" valid-for-minutes=\"60\">"
                    + "<channel-table><channel-entry access-point=\"9\" channel=\"4\"/></channel-table><roaming-assignments>"
                    + "<roaming address=\"B3000011\" access-point=\"9\"/><roaming address=\"B1000012\" access-point=\"9\"/>"
                    + "</roaming-assignments></roaming-table>");
            await("count(//join-request[@status='ACCEPTED'])", "2", "joinrequests.xml");
            // The label event of type 1 with data 300 has to turn up in events.xml.
            daemon.getRadio().queueEvent("B1000012", 1, 300);

            // The last ping goes to an address not held by the daemon, so it must end with an
            // unregistered error.
            send("POST", "updatetasks.xml", "<update-tasks>" + image("a1", "B3000011", 400, 300) + image("a2", "B1000012", 296, 128)
                    + "<update-task id=\"" + id("b2") + "\" type=\"switch-page\" address=\"B1000012\" page=\"1\" duration=\"5\"/>"
                    + "<update-task id=\"" + id("c1") + "\" type=\"ping\" address=\"B3000011\"/>"
                    + "<update-task id=\"" + id("d9") + "\" type=\"ping\" address=\"B3000099\"/></update-tasks>");
            // e5 was never posted and b2 was, so the abort cancels only the switch-page task while
            // the other tasks complete.
            send("POST", "updatetasks/abort.xml", "<task-ids><task-id>" + id("e5") + "</task-id><task-id>" + id("b2") + "</task-id></task-ids>");
            await("//update-task[@id='" + id("a1") + "']/@status", "SUCCESSFUL", "updatetasks.xml");
            await("//update-task[@id='" + id("a2") + "']/@status", "SUCCESSFUL", "updatetasks.xml");
            await("//update-task[@id='" + id("c1") + "']/@status", "SUCCESSFUL", "updatetasks.xml");
            await("//update-task[@id='" + id("d9") + "']/@error", "ERROR_CODE_UNREGISTERED", "updatetasks.xml");
            await("count(//label-event[@address='B1000012'][@type='1'][@data='300'])", "1", "events.xml");
            Document tasks = get("updatetasks.xml");
            assertEquals("CANCELED", xpath(tasks, "//update-task[@id='" + id("b2") + "']/@status"));
            // More than one slot shows that the image transfer spans several slots.
            assertTrue(Integer.parseInt(xpath(tasks, "//update-task[@id='" + id("a1") + "']/statistic/@slots")) > 1);
            assertEquals("2.3.1", xpath(tasks, "//update-task[@id='" + id("c1") + "']/result[@name='firmware']"));
            // the label decoded the compressed image: the black 40 x 40 square at its top left
            BufferedImage shown = daemon.getRadio().getReceivedImage("B3000011", "image page 0", 400, 300);
            // getRGB includes alpha: (39,39) is the last pixel of the opaque black 40x40 square,
            // and x 40 and y 40 are just outside it.
            assertEquals(0xFF000000, shown.getRGB(39, 39));
            assertEquals(0xFFFFFFFF, shown.getRGB(40, 0));
            assertEquals(0xFFFFFFFF, shown.getRGB(0, 40));

            send("POST", "updatetasks/remove.xml", "<task-ids><task-id>" + id("c1") + "</task-id></task-ids>");
            // A removed task disappears from the list entirely instead of changing status.
            await("count(//update-task[@id='" + id("c1") + "'])", "0", "updatetasks.xml");
            // Deleting the roaming table unassigns both labels, so the assigned list falls back to
            // zero.
            send("DELETE", "roamingtable.xml", null);
            await("count(//label)", "0", "labels/assigned.xml");
        }
    }

    private static String id(String prefix) {
        // Appended to a two-character prefix, this gives an id in UUID form: a1 becomes
        // a1000000-0000-0000-0000-000000000000.
        return prefix + "000000-0000-0000-0000-000000000000";
    }

    private static String image(String prefix, String address, int width, int height) throws Exception {
        // A white canvas with a black 40x40 square at the top left is sent as base64 PNG in the
        // body of an image task for page 0.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, 40, 40);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return "<update-task id=\"" + id(prefix) + "\" type=\"image\" address=\"" + address + "\" page=\"0\">"
                + Base64.getEncoder().encodeToString(png.toByteArray()) + "</update-task>";
    }

    private void send(String method, String resource, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/" + resource).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Every change is answered 202, because the work happens later; the callers then poll with
        // await.
        assertEquals(202, connection.getResponseCode(), method + " " + resource);
    }

    private Document get(String resource) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/service/" + resource).openConnection();
        // getInputStream throws IOException on an error status or a refused connection, which
        // await catches and retries.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(connection.getInputStream().readAllBytes()));
    }

    private static String xpath(Document document, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression, document);
    }

    /**
     * Waits until the XPath expression gives the value on the resource.
     */
    private void await(String expression, String value, String resource) throws Exception {
        // Polls every 100 ms for up to 30 s. The last value or exception text is kept, so the
        // closing assertEquals shows what was actually seen.
        long deadline = System.currentTimeMillis() + 30000;
        String last = null;
        while (System.currentTimeMillis() < deadline) {
            try {
                last = xpath(get(resource), expression);
                if (value.equals(last)) {
                    return;
                }
            } catch (java.io.IOException exc) {
                last = exc.toString();
            }
            Thread.sleep(100);
        }
        assertEquals(value, last, expression + " on " + resource);
    }
}
