/*
 * Exercises the access point configuration list in two ways: through the Swing GUI of a running
 * UDP controller, and directly through ConfigurationLoader and UDPAccessPointTableModel. The GUI
 * test loads an XML file and edits rows on the event thread. It then serializes the table's rows
 * with the XML serializer and parses them into a fresh loader and table, checking that ids,
 * addresses and remote ports survive while web service ports are renumbered from the new loader's
 * base. The second test feeds duplicate, malformed and missing files and clashing rows, and
 * expects each to be refused.
 */
package at.draverel.esl.accesspoint.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointController;
import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointModel;
import at.draverel.esl.accesspoint.controller.xml.AccessPointControllerConfigurationXMLSerializer;
import at.draverel.toolkit.InitializationException;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The GUI's configuration list: loaded entries, added and edited ones with their web service
 * ports, the XML file written and read back; the rules against clashing entries.
 */
class AccessPointControllerConfigurationTest {

    @Test
    void guiGivesNewEntriesAFreeWebServicePortAndTheListSurvivesTheFile(@TempDir Path directory) throws Exception {
        // Skipped rather than failed when no display is available, since building the GUI opens a
        // frame.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        Path file = directory.resolve("aps.xml");
        Files.writeString(file, "<access-point-controller><access-point id=\"101\" address=\"127.0.0.1\" port=\"27353\"/>"
                + "<access-point id=\"102\" address=\"127.0.0.2\" port=\"27354\"/></access-point-controller>");
        int[] ports = new int[2];
        // Binds two ephemeral UDP sockets only to learn free port numbers, then closes them so the
        // controller can bind those ports for slot and init traffic.
        try (DatagramSocket slots = new DatagramSocket(0); DatagramSocket init = new DatagramSocket(0)) {
            ports[0] = slots.getLocalPort();
            ports[1] = init.getLocalPort();
        }
        UDPAccessPointController controller = new UDPAccessPointController(false, ports[0], ports[1], null);
        AccessPointControllerGUI[] gui = new AccessPointControllerGUI[1];
        // The GUI is built on the event dispatch thread. The checked InitializationException
        // cannot leave the Runnable, so it is rethrown unchecked and surfaces from invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
            try {
                gui[0] = new AccessPointControllerGUI(controller, List.of(file.toString()));
            } catch (InitializationException exc) {
                throw new IllegalStateException(exc);
            }
        });
        Frame frame = null;
        try {
            // Finds the controller frame by title among the visible frames; if none matches, frame
            // stays null and the table lookup below fails.
            for (Frame candidate : Frame.getFrames()) {
                if ("Labelworks Access Point Controller".equals(candidate.getTitle()) && candidate.isVisible()) {
                    frame = candidate;
                }
            }
            UDPAccessPointTableModel table = (UDPAccessPointTableModel) findTable(frame).getModel();
            SwingUtilities.invokeAndWait(() -> {
                // Row 2 is the just-added entry 103, which the update replaces with 104, so the
                // table ends with three rows in file-then-added order.
                gui[0].addConfiguration(new AccessPointControllerConfiguration(103, "127.0.0.3", 27355));
                gui[0].updateConfiguration(new AccessPointControllerConfiguration(104, "127.0.0.4", 27356), 2);
            });
            // Column 3 holds the web service ports, numbered consecutively per row; column 4 shows
            // that a newly configured access point is not running.
            assertEquals(List.of(8080, 8081, 8082), column(table, 3));
            assertEquals(List.of(101, 102, 104), column(table, 0));
            assertEquals(ControllerStatus.NOT_RUNNING, table.getValueAt(2, 4));

            AccessPointControllerConfigurationXMLSerializer serializer = new AccessPointControllerConfigurationXMLSerializer();
            Collection<AccessPointControllerConfiguration> entries = new ArrayList<>();
            // Only id, address and remote port are copied into the serializable entries, so the
            // web service port cannot travel through the file.
            for (ThinAccessPointConfiguration configuration : table.getConfigurations()) {
                entries.add(new AccessPointControllerConfiguration(configuration.getAccessPointId(), configuration.getRemoteAddress(),
                        configuration.getRemotePort()));
            }
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(serializer.toXML(entries)), new StreamResult(xml));
            // A loader with base 9000 numbers the parsed entries' web service ports 9000, 9001 and
            // 9002 in file order, as the last assertion shows.
            List<ThinAccessPointConfiguration> loaded = new ConfigurationLoader(9000)
                    .createConfigurations(serializer.parseConfigurations(new ByteArrayInputStream(xml.toByteArray())));
            UDPAccessPointTableModel reloaded = new UDPAccessPointTableModel(new UDPAccessPointModel(), loaded);
            assertEquals(List.of(101, 102, 104), column(reloaded, 0));
            assertEquals(List.of("127.0.0.1", "127.0.0.2", "127.0.0.4"), column(reloaded, 1));
            assertEquals(List.of(27353, 27354, 27356), column(reloaded, 2));
            assertEquals(List.of(9000, 9001, 9002), column(reloaded, 3));
        } finally {
            if (frame != null) {
                frame.dispose();
            }
            controller.shutdown();
        }
    }

    @Test
    void clashingOrInvalidEntriesAreRefused(@TempDir Path directory) throws Exception {
        // Base 8080 only matters for web service numbering; every load below fails before
        // numbering except the null list, which yields an empty result.
        ConfigurationLoader loader = new ConfigurationLoader(8080);
        Path twice = directory.resolve("twice.xml");
        // Both entries share id 5, which the loader refuses even though their addresses and ports
        // differ.
        Files.writeString(twice, "<access-point-controller><access-point id=\"5\" address=\"127.0.0.1\" port=\"1\"/>"
                + "<access-point id=\"5\" address=\"127.0.0.2\" port=\"2\"/></access-point-controller>");
        Path badPort = directory.resolve("bad.xml");
        Files.writeString(badPort, "<access-point-controller><access-point id=\"5\" address=\"127.0.0.1\" port=\"x\"/></access-point-controller>");
        assertThrows(InitializationException.class, () -> loader.loadConfigurationsFromFiles(List.of(twice.toString())));
        assertThrows(InitializationException.class, () -> loader.loadConfigurationsFromFiles(List.of(badPort.toString())));
        assertThrows(InitializationException.class, () -> loader.loadConfigurationsFromFiles(List.of(directory.resolve("none.xml").toString())));
        // Remote port 0 is refused at construction. A null web server configuration is accepted,
        // as the later constructions with port 1 show: their lambdas throw
        // DuplicateEntryException, not InitializationException.
        assertThrows(InitializationException.class, () -> new ThinAccessPointConfiguration(5, null, "127.0.0.1", 0, false));
        assertEquals(List.of(), loader.loadConfigurationsFromFiles(null));

        // Two rows with ids 1 and 2 on different addresses but the same remote port 1, which the
        // table accepts.
        UDPAccessPointTableModel table = new UDPAccessPointTableModel(new UDPAccessPointModel(),
                loader.createConfigurations(List.of(new AccessPointControllerConfiguration(1, "127.0.0.1", 1),
                        new AccessPointControllerConfiguration(2, "127.0.0.2", 1))));
        // Id 2 is already taken, so adding fails even with a new address.
        assertThrows(DuplicateEntryException.class, () -> table.addConfiguration(new ThinAccessPointConfiguration(2, null, "127.0.0.3", 1, false)));
        assertThrows(DuplicateEntryException.class, () -> table.updateConfiguration(new ThinAccessPointConfiguration(1, null, "127.0.0.2", 1, false), 0));
        table.updateConfiguration(new ThinAccessPointConfiguration(1, null, "127.0.0.1", 2, false), 0);
        assertEquals(2, table.getValueAt(0, 2));
    }

    /**
     * Reads one column of the table model in row order.
     */
    private static List<Object> column(UDPAccessPointTableModel table, int column) {
        List<Object> values = new ArrayList<>();
        for (int row = 0; row < table.getRowCount(); row++) {
            values.add(table.getValueAt(row, column));
        }
        return values;
    }

    /**
     * Depth-first search through the component tree; returns the first JTable found, or null when
     * the container holds none.
     */
    private static JTable findTable(Container container) {
        for (Component component : container.getComponents()) {
            if (component instanceof JTable) {
                return (JTable) component;
            }
            if (component instanceof Container) {
                JTable table = findTable((Container) component);
                if (table != null) {
                    return table;
                }
            }
        }
        return null;
    }
}
