/*
 * Talks XML over HTTP to the ESL server through one HttpServiceClient. Status and label info are
 * fetched with GET and read child element by child element from the answer's root; task orders are
 * built as a DOM document and sent with POST. queryServiceStatus also refills a map from record
 * class name to custom field names, which hasRecordClassRegistered and getCustomFields read, so
 * both see an empty map until it has run. All child lookups go through children, which keeps only
 * element nodes.
 */
package at.draverel.esl.service;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.esl.core.Status;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.core.TasksSubmittedNotify;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.tasks.BinaryImageTask;
import at.draverel.esl.tasks.Task;
import at.draverel.esl.tasks.TaskType;
import at.draverel.esl.type.LabelErrors;
import at.draverel.esl.type.TaskOrder;
import at.draverel.esl.type.Transaction;
import at.draverel.esl.type.UpdateError;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.http.HttpServiceClient;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Client of the ESL server's web service: service status with the record classes the server keeps,
 * label info and task orders.
 */
public class ServiceClient {

    /**
     * Holds host, port, TLS flag and credentials; every request goes through it.
     */
    private final HttpServiceClient httpServiceClient;
    /**
     * Keyed by simple class name; filled only by queryServiceStatus.
     */
    private final Map<String, List<String>> recordClasses = new HashMap<String, List<String>>();

    public ServiceClient(String host, int port, boolean ssl) {
        httpServiceClient = new HttpServiceClient(host, port, ssl, "", null, true);
    }

    public void setCredentials(String user, String password) {
        httpServiceClient.setCredentials(user, password);
    }

    public HttpServiceClient getHttpServiceClient() {
        return httpServiceClient;
    }

    /**
     * Reads the service status; the record classes it names, with their custom fields, are kept for
     * {@link #hasRecordClassRegistered(Class)} and {@link #getCustomFields(Class)}.
     */
    public ServiceStatus queryServiceStatus() throws WebserviceException {
        Element root = httpServiceClient.executeXMLRequest(new HttpGet("/service/status"));
        ServiceStatus status = new ServiceStatus();
        // The map is cleared after the request, so a failing request leaves the old entries, while
        // a successful one drops classes the server no longer names.
        recordClasses.clear();
        // Tags other than property, problem and record-class are ignored.
        for (Element element : children(root)) {
            if (element.getTagName().equals("property")) {
                status.setProperty(element.getAttribute("name"), element.getTextContent());
            } else if (element.getTagName().equals("problem")) {
                status.addProblem(element.getTextContent());
            } else if (element.getTagName().equals("record-class")) {
                List<String> fields = new ArrayList<String>();
                for (Element field : children(element)) {
                    // Every child element of record-class counts as one field name, whatever its
                    // tag; the name is trimmed.
                    fields.add(field.getTextContent().trim());
                }
                // A record-class name that appears twice keeps the later field list.
                recordClasses.put(element.getAttribute("name"), fields);
            }
        }
        return status;
    }

    public boolean hasRecordClassRegistered(Class<?> recordClass) {
        // Only the simple name is compared, so two classes with the same simple name in different
        // packages give the same answer.
        return recordClasses.containsKey(recordClass.getSimpleName());
    }

    public List<String> getCustomFields(Class<?> recordClass) {
        List<String> fields = recordClasses.get(recordClass.getSimpleName());
        // An unknown class gets an immutable empty list; a known one gets the stored list itself,
        // so changing it changes the cached entry.
        return fields == null ? Collections.<String>emptyList() : fields;
    }

    /**
     * The label info of all labels: each &lt;LabelInfo&gt; holds one element per known value.
     */
    public Collection<LabelInfo> queryLabelInfo() throws WebserviceException {
        Element root = httpServiceClient.executeXMLRequest(new HttpGet("/service/labelinfo"));
        List<LabelInfo> labelInfos = new ArrayList<LabelInfo>();
        for (Element element : children(root)) {
            // One invalid element fails the whole call, and the infos read before it are not
            // returned.
            try {
                labelInfos.add(readLabelInfo(element));
            } catch (Exception exc) {
                // Whitespace runs in the element text are squeezed to single spaces so the message
                // stays on one line.
                throw new WebserviceException(exc, "Invalid label info %s: %s",
                        element.getTextContent().trim().replaceAll("\\s+", " "), exc.getMessage());
            }
        }
        return labelInfos;
    }

    /**
     * Maps each child tag to a typed setter; errors from valueOf, the integer parsers,
     * DateTime.parse or fromString propagate to queryLabelInfo. Unknown tags are skipped, and a
     * repeated tag keeps its last value.
     */
    private static LabelInfo readLabelInfo(Element element) throws Exception {
        LabelInfo info = new LabelInfo();
        LabelInfo.UpdateInfo updateInfo = info.getUpdateInfo();
        for (Element value : children(element)) {
            String text = value.getTextContent().trim();
            // An empty element leaves its field unset instead of failing the parse.
            if (text.isEmpty()) {
                continue;
            }
            switch (value.getTagName()) {
            case "labelId": info.setLabelId(LabelId.fromString(text)); break;
            case "accessPointId": info.setAccessPointId(Integer.valueOf(text)); break;
            case "connectionStatus": info.setConnectionStatus(ConnectionStatus.valueOf(text)); break;
            case "wakeupTime": info.setWakeupTime(DateTime.parse(text)); break;
            case "lastRefreshTime": info.setLastRefreshTime(DateTime.parse(text)); break;
            case "firmwareVersion": info.setFirmwareVersion(Version.fromString(text)); break;
            case "syncQuality": info.setSyncQuality(SyncQuality.valueOf(text)); break;
            case "powerStatus": info.setPowerStatus(PowerStatus.valueOf(text)); break;
            case "currentPage": info.setCurrentPage(Page.valueOf(text)); break;
            case "labelErrors": info.setLabelErrors(new LabelErrors(Integer.parseInt(text))); break;
            case "rssi": info.setRssi(Integer.valueOf(text)); break;
            case "lqi": info.setLqi(Integer.valueOf(text)); break;
            // Tags are a comma list: spaces around commas are dropped and duplicates removed in
            // first-seen order, so "a, b ,a" becomes [a, b].
            case "tags": info.setTags(new LinkedHashSet<String>(Arrays.asList(text.split("\\s*,\\s*")))); break;
            case "taskType": info.setTaskType(TaskType.valueOf(text)); break;
            // status, updateError and updatedAt go to the nested update info, not to the label
            // info itself.
            case "status": updateInfo.setStatus(Status.valueOf(text)); break;
            case "updateError": updateInfo.setUpdateError(UpdateError.valueOf(text)); break;
            case "updatedAt": updateInfo.setUpdatedAt(DateTime.parse(text)); break;
            default: break;
            }
        }
        // labelId is the only value that must be present.
        if (info.getLabelId() == null) {
            throw new IllegalArgumentException("no labelId");
        }
        return info;
    }

    /**
     * Posts the task order as &lt;TaskOrder&gt; with one &lt;ImageTask&gt; per image task, the image as
     * base64 PNG; the notify is told the number the server gave the order.
     */
    public void sendTasks(TaskOrder taskOrder, TasksSubmittedNotify notify) throws WebserviceException {
        String xml;
        try {
            Document document = new XMLToolkit().newDocument();
            Element order = document.createElement("TaskOrder");
            // The external id is written as its decimal text.
            order.setAttribute("name", taskOrder.getName());
            order.setAttribute("externalId", String.valueOf(taskOrder.getExternalId()));
            document.appendChild(order);
            // Tasks are written in the order getTasks returns them; one task that is not an image
            // aborts the order before anything is sent.
            for (Task task : taskOrder.getTasks()) {
                order.appendChild(toXML(document, task));
            }
            xml = XMLContentProducerFactory.newInstance().toString(document);
        } catch (WebserviceException exc) {
            throw exc;
        } catch (Exception exc) {
            throw new WebserviceException(exc, "Could not write the task order: %s", exc.getMessage());
        }
        HttpPost request = new HttpPost("/service/task");
        // The body is the serialized document, encoded as UTF-8 and typed application/xml.
        request.setEntity(new StringEntity(xml, ContentType.create("application/xml", StandardCharsets.UTF_8)));
        Element answer = httpServiceClient.executeXMLRequest(request);
        // The number attribute of the answer's root names the transaction; the count passed on is
        // the number of tasks in the order.
        notify.tasksSubmitted(new Transaction(answer.getAttribute("number")), taskOrder.getTasks().size());
    }

    private static Element toXML(Document document, Task task) throws WebserviceException, SerializeException {
        // This check is what makes the cast to BinaryImageTask below hold.
        if (task.getTaskType() != TaskType.BINARY_IMAGE) {
            throw new WebserviceException("%s tasks cannot be sent", task.getTaskType());
        }
        Element element = document.createElement("ImageTask");
        element.setAttribute("labelId", task.getLabelId().getLabelIdString());
        // The page goes out as its index, the priority as its enum name.
        element.setAttribute("page", String.valueOf(task.getPage().getPageIndex()));
        element.setAttribute("priority", task.getPriority().name());
        element.setAttribute("externalId", String.valueOf(task.getExternalId()));
        element.setAttribute("forceUpdate", String.valueOf(task.isForceUpdate()));
        element.setAttribute("preload", String.valueOf(task.isPreload()));
        element.setTextContent(ImageSerializer.toBase64String(((BinaryImageTask) task).getImage()));
        return element;
    }

    /**
     * Returns only direct element children in document order; text nodes such as indentation,
     * comments and deeper descendants are left out.
     */
    private static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }
}
