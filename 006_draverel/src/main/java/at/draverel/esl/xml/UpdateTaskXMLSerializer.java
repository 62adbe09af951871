/*
 * Converts between XML and ExternalUpdateTask objects in both directions. parseUpdateTasks reads
 * the document root through XMLToolkit and passes each update-task element to parseUpdateTask.
 * That method reads the common attributes, then switches on the type to choose the constructor,
 * using small static helpers for required, integer, boolean, list, page and Base64 content values.
 * toXML works the other way, building one element per task in toElement, which names the type
 * through TYPE_NAMES and appends the task's status, statistic and results.
 */
package at.draverel.esl.xml;

import at.draverel.esl.core.Page;
import at.draverel.esl.core.TransmissionStatistic;
import at.draverel.esl.core.security.Puk;
import at.draverel.esl.updatetask.AuxPageData;
import at.draverel.esl.updatetask.AuxPageUpdateTask;
import at.draverel.esl.updatetask.BasicLEDDurationFlashingUpdateTask;
import at.draverel.esl.updatetask.BasicLEDRepeatCountFlashingUpdateTask;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.FirmwareUpdateTask;
import at.draverel.esl.updatetask.ForceChannelScanUpdateTask;
import at.draverel.esl.updatetask.GetConfigUpdateTask;
import at.draverel.esl.updatetask.ImageUpdateTask;
import at.draverel.esl.updatetask.InitializeUpdateTask;
import at.draverel.esl.updatetask.LabelConfig;
import at.draverel.esl.updatetask.LabelCounter;
import at.draverel.esl.updatetask.LabelSensor;
import at.draverel.esl.updatetask.PingUpdateTask;
import at.draverel.esl.updatetask.QueryCounterUpdateTask;
import at.draverel.esl.updatetask.QuerySensorUpdateTask;
import at.draverel.esl.updatetask.RebootUpdateTask;
import at.draverel.esl.updatetask.RefreshDisplayUpdateTask;
import at.draverel.esl.updatetask.ResetAllCountersUpdateTask;
import at.draverel.esl.updatetask.ResetCounterUpdateTask;
import at.draverel.esl.updatetask.SetConfigUpdateTask;
import at.draverel.esl.updatetask.SwitchPageUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.updatetask.UnlockLabelUpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Update tasks as the web service takes and gives them:
 * {@code <update-tasks><update-task id="uuid" type="image" address="..." priority="DEFAULT" page="0">base64 PNG</update-task></update-tasks>}.
 * Types and their attributes: image (page, preload, compression-allowed; PNG as content), firmware and
 * initialize (data as content), unlock (puk), aux-page (page, duration; content), ping, refresh-display,
 * reboot, reset-all-counters, switch-page (page, duration), force-channel-scan (all-channels),
 * led-repeat-count and led-duration (color, pattern, period), query-sensor (sensors), query-counter and
 * reset-counter (counters), get-config (configs "id:TYPE,..."), set-config (configs "id:TYPE=value,...").
 * Written tasks carry their state: status, error, created, status-time, statistic and result elements.
 */
public class UpdateTaskXMLSerializer {

    /**
     * Maps each task class to the type name written by toElement. The lookup is by exact runtime
     * class, so a subclass not listed here is written under its simple class name, which the parse
     * switch rejects. Keep these names the same as the switch cases.
     */
    private static final Map<Class<?>, String> TYPE_NAMES = new LinkedHashMap<>();

    static {
        TYPE_NAMES.put(ImageUpdateTask.class, "image");
        TYPE_NAMES.put(FirmwareUpdateTask.class, "firmware");
        TYPE_NAMES.put(InitializeUpdateTask.class, "initialize");
        TYPE_NAMES.put(UnlockLabelUpdateTask.class, "unlock");
        TYPE_NAMES.put(AuxPageUpdateTask.class, "aux-page");
        TYPE_NAMES.put(PingUpdateTask.class, "ping");
        TYPE_NAMES.put(RefreshDisplayUpdateTask.class, "refresh-display");
        TYPE_NAMES.put(RebootUpdateTask.class, "reboot");
        TYPE_NAMES.put(ResetAllCountersUpdateTask.class, "reset-all-counters");
        TYPE_NAMES.put(SwitchPageUpdateTask.class, "switch-page");
        TYPE_NAMES.put(ForceChannelScanUpdateTask.class, "force-channel-scan");
        TYPE_NAMES.put(BasicLEDRepeatCountFlashingUpdateTask.class, "led-repeat-count");
        TYPE_NAMES.put(BasicLEDDurationFlashingUpdateTask.class, "led-duration");
        TYPE_NAMES.put(QuerySensorUpdateTask.class, "query-sensor");
        TYPE_NAMES.put(QueryCounterUpdateTask.class, "query-counter");
        TYPE_NAMES.put(ResetCounterUpdateTask.class, "reset-counter");
        TYPE_NAMES.put(GetConfigUpdateTask.class, "get-config");
        TYPE_NAMES.put(SetConfigUpdateTask.class, "set-config");
    }

    private final XMLToolkit xmlToolkit;

    public UpdateTaskXMLSerializer() throws InitializationException {
        this.xmlToolkit = new XMLToolkit();
    }

    public List<ExternalUpdateTask> parseUpdateTasks(InputStream inputStream) throws SerializeException {
        // getElementsByTagName searches only the root's descendants, at any depth and in document
        // order, so the root element itself is never read as a task.
        Element root = xmlToolkit.getDocumentRootFromInputStream(inputStream);
        List<ExternalUpdateTask> tasks = new ArrayList<>();
        NodeList elements = root.getElementsByTagName("update-task");
        for (int index = 0; index < elements.getLength(); index++) {
            try {
                tasks.add(parseUpdateTask((Element) elements.item(index)));
            } catch (RuntimeException | IOException exc) {
                throw new SerializeException("Invalid update task %d: %s", index + 1, exc.getMessage());
            }
        }
        return tasks;
    }

    private ExternalUpdateTask parseUpdateTask(Element element) throws IOException, SerializeException {
        String idText = element.getAttribute("id");
        // A missing or empty id gives a new random UUID, so tasks without ids are accepted but get
        // a different id on each parse.
        UUID id = idText.isEmpty() ? UUID.randomUUID() : UUID.fromString(idText);
        // The address is parsed before the type, so a bad address fails even when the type is also
        // unknown.
        Address address = Address.fromString(required(element, "address"));
        String priorityText = element.getAttribute("priority");
        // valueOf is case-sensitive: "HIGH" parses, while "high" throws IllegalArgumentException.
        TaskPriority priority = priorityText.isEmpty() ? TaskPriority.DEFAULT : TaskPriority.valueOf(priorityText);
        String type = required(element, "type");
        switch (type) {
        case "image":
            // ImageIO.read returns null when no installed reader recognises the bytes; this is
            // turned into a SerializeException instead of passing a null image on.
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(content(element)));
            if (image == null) {
                throw new SerializeException("No readable image");
            }
            // Preload defaults to false and compression-allowed defaults to true when the
            // attribute is absent.
            return new ImageUpdateTask(id, address, priority, image, page(element), bool(element, "preload", false),
                    bool(element, "compression-allowed", true));
        case "firmware":
            return new FirmwareUpdateTask(id, address, priority, content(element));
        case "initialize":
            return new InitializeUpdateTask(id, address, priority, content(element));
        case "unlock":
            return new UnlockLabelUpdateTask(id, address, priority, Puk.fromBase64(required(element, "puk")));
        case "aux-page":
            // The aux page stores only the page index of the parsed Page, together with the
            // required duration and the decoded content.
            return new AuxPageUpdateTask(id, address, priority, new AuxPageData(page(element).getPageIndex(), integer(element, "duration"), content(element)));
        case "ping":
            return new PingUpdateTask(id, address, priority);
        case "refresh-display":
            return new RefreshDisplayUpdateTask(id, address, priority);
        case "reboot":
            return new RebootUpdateTask(id, address, priority);
        case "reset-all-counters":
            return new ResetAllCountersUpdateTask(id, address, priority);
        case "switch-page":
            return new SwitchPageUpdateTask(id, address, priority, page(element), integer(element, "duration"));
        case "force-channel-scan":
            return new ForceChannelScanUpdateTask(id, address, priority, bool(element, "all-channels", false));
        case "led-repeat-count":
            return new BasicLEDRepeatCountFlashingUpdateTask(id, address, priority, integer(element, "color"), integer(element, "pattern"),
                    integer(element, "period"));
        case "led-duration":
            return new BasicLEDDurationFlashingUpdateTask(id, address, priority, integer(element, "color"), integer(element, "pattern"),
                    integer(element, "period"));
        case "query-sensor":
            List<LabelSensor> sensors = new ArrayList<>();
            // Each entry must be a bare integer; Integer.parseInt does not trim, so "1, 2" fails
            // on " 2", while "1,2" gives sensors 1 and 2.
            for (String sensor : list(element, "sensors")) {
                sensors.add(new LabelSensor(Integer.parseInt(sensor)));
            }
            return new QuerySensorUpdateTask(id, address, priority, sensors);
        case "query-counter":
        // Both counter types share the same parsing; the type string then picks the class to
        // build.
        case "reset-counter":
            List<LabelCounter> counters = new ArrayList<>();
            for (String counter : list(element, "counters")) {
                counters.add(new LabelCounter(Integer.parseInt(counter)));
            }
            return type.equals("query-counter") ? new QueryCounterUpdateTask(id, address, priority, counters)
                    : new ResetCounterUpdateTask(id, address, priority, counters);
        case "get-config":
            List<LabelConfig> configs = new ArrayList<>();
            for (String config : list(element, "configs")) {
                configs.add(labelConfig(config));
            }
            return new GetConfigUpdateTask(id, address, priority, configs);
        case "set-config":
            // A LinkedHashMap keeps the entries in attribute order, which SetConfigUpdateTask
            // relies on for its first config.
            Map<LabelConfig, Integer> values = new LinkedHashMap<>();
            for (String config : list(element, "configs")) {
                // Splits at the first "=" only. For "7:TYPE=12", "7:TYPE" goes to labelConfig and
                // 12 becomes the value. An entry without "=" leaves parts with one element, and
                // reading parts[1] throws ArrayIndexOutOfBoundsException.
                String[] parts = config.split("=", 2);
                values.put(labelConfig(parts[0]), Integer.valueOf(parts[1].trim()));
            }
            return new SetConfigUpdateTask(id, address, priority, values);
        default:
            throw new SerializeException("Unknown update task type %s", type);
        }
    }

    private static LabelConfig labelConfig(String text) {
        // Splits at the first colon and trims both sides, so " 7 : TYPE " gives id 7 and
        // Type.valueOf("TYPE"). The type must be an exact constant name, and a missing colon
        // throws ArrayIndexOutOfBoundsException.
        String[] parts = text.split(":", 2);
        return new LabelConfig(Integer.parseInt(parts[0].trim()), LabelConfig.Type.valueOf(parts[1].trim()));
    }

    private static String required(Element element, String attribute) throws SerializeException {
        String value = element.getAttribute(attribute);
        // getAttribute returns an empty string for an absent attribute, so an empty value and a
        // missing one are treated the same way.
        if (value.isEmpty()) {
            throw new SerializeException("Missing attribute %s", attribute);
        }
        return value;
    }

    private static int integer(Element element, String attribute) throws SerializeException {
        // Trims before parsing, so " 15 " gives 15; an empty value fails in required first.
        return Integer.parseInt(required(element, attribute).trim());
    }

    private static boolean bool(Element element, String attribute, boolean defaultValue) {
        String value = element.getAttribute(attribute);
        // Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1" read
        // as false. Only an empty or absent attribute falls back to the default.
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    private static String[] list(Element element, String attribute) throws SerializeException {
        // String.split drops trailing empty entries, so "1,2," gives two items, while "1,,2" keeps
        // an empty middle entry that the callers' number parsing then rejects.
        return required(element, attribute).split(",");
    }

    /**
     * An absent page gives Page.DEFAULT. Otherwise a numeric index is tried against the valid
     * pages first, then the text is taken as a constant name.
     */
    private static Page page(Element element) {
        String value = element.getAttribute("page");
        if (value.isEmpty()) {
            return Page.DEFAULT;
        }
        // Only pages whose isValid is true are matched by index, so "1" picks the valid page whose
        // getPageIndex is 1.
        for (Page page : Page.values()) {
            if (page.isValid() && String.valueOf(page.getPageIndex()).equals(value.trim())) {
                return page;
            }
        }
        // Reached when no valid page has that index; an unknown name throws
        // IllegalArgumentException, which parseUpdateTasks wraps.
        return Page.valueOf(value.trim());
    }

    private static byte[] content(Element element) throws SerializeException {
        // All whitespace is removed first, so Base64 split over several indented lines decodes as
        // one string.
        String text = element.getTextContent().replaceAll("\\s", "");
        if (text.isEmpty()) {
            throw new SerializeException("Missing content");
        }
        // The basic decoder rejects characters outside the Base64 alphabet with
        // IllegalArgumentException.
        return Base64.getDecoder().decode(text);
    }

    /**
     * Wraps the tasks in an update-tasks root, one child per task in the collection's iteration
     * order; an empty collection gives an empty root.
     */
    public Document toXML(Collection<ExternalUpdateTask> updateTasks) {
        Document document = xmlToolkit.newDocument();
        Element root = document.createElement("update-tasks");
        document.appendChild(root);
        for (ExternalUpdateTask updateTask : updateTasks) {
            root.appendChild(toElement(document, updateTask));
        }
        return document;
    }

    /**
     * Here the update-task element is the document root itself, with no update-tasks wrapper
     * around it.
     */
    public Document toXML(ExternalUpdateTask updateTask) {
        Document document = xmlToolkit.newDocument();
        document.appendChild(toElement(document, updateTask));
        return document;
    }

    /**
     * Writes the task's identity, type, address, priority and state. The type-specific inputs that
     * parseUpdateTask reads, such as page, puk or content, are not written here.
     */
    private static Element toElement(Document document, ExternalUpdateTask updateTask) {
        Element element = document.createElement("update-task");
        element.setAttribute("id", updateTask.getTaskId().toString());
        String type = TYPE_NAMES.get(updateTask.getClass());
        // Falls back to the simple class name for classes missing from TYPE_NAMES, so every task
        // still gets a type attribute.
        element.setAttribute("type", type != null ? type : updateTask.getClass().getSimpleName());
        element.setAttribute("address", updateTask.getAddress().toString());
        element.setAttribute("priority", updateTask.getPriority().name());
        element.setAttribute("status", updateTask.getStatus().name());
        // The error attribute appears only when an error is set, so readers must treat its absence
        // as no error.
        if (updateTask.getUpdateError() != null) {
            element.setAttribute("error", updateTask.getUpdateError().name());
        }
        element.setAttribute("created", updateTask.getCreationTime().toString());
        element.setAttribute("status-time", updateTask.getStatusTime().toString());
        // The statistic element is written only when the task has a statistic, with time, slots
        // and packets as decimal attributes.
        TransmissionStatistic statistic = updateTask.getTransmissionStatistic();
        if (statistic != null) {
            Element statisticElement = document.createElement("statistic");
            statisticElement.setAttribute("time-in-seconds", String.valueOf(statistic.getTimeInSeconds()));
            statisticElement.setAttribute("slots", String.valueOf(statistic.getSlots()));
            statisticElement.setAttribute("packets", String.valueOf(statistic.getPackets()));
            element.appendChild(statisticElement);
        }
        // One result element per entry, in the results map's iteration order, with the key as the
        // name attribute and the value as text.
        for (Map.Entry<String, String> result : updateTask.getResults().entrySet()) {
            Element resultElement = document.createElement("result");
            resultElement.setAttribute("name", result.getKey());
            resultElement.setTextContent(result.getValue());
            element.appendChild(resultElement);
        }
        return element;
    }
}
