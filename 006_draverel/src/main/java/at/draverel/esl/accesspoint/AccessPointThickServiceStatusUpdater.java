/*
 * Builds a thick access point's service status from state that listener callbacks keep up to date.
 * The update task, roaming table, queue and problem callbacks write a concurrent id set, volatile
 * fields and the inherited problems map. createServiceStatus reads all of them whenever a status
 * is requested. Each roaming table change also rebuilds the registered-labels document, which
 * getRegisteredLabelsContentProducer serves. The constructor builds that document before any table
 * arrives, so there is a document from the start.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.esl.core.UpdateTaskListener;
import at.draverel.esl.core.labeltype.DefaultLabelTypeMapping;
import at.draverel.esl.roaming.InternalRoamingTable;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.xml.sax.RoamingTableSAXXMLSerializer;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.XMLContentProducer;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.http.entity.ContentProducer;
import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service status of a thick access point: the common, JVM and daemon properties plus the
 * roaming table, update task and request queue figures and the problems of the last minutes. It
 * also parses roaming tables for the access point and keeps the document of its registered labels.
 */
public class AccessPointThickServiceStatusUpdater extends AccessPointBaseServiceStatusUpdater
        implements UpdateTaskListener, RoamingTableListener, AccessPointEventListener, UpdateTaskQueueListener {

    /**
     * Ids of external update tasks that are not finished yet. It is a concurrent set, so callbacks
     * can add and remove ids while createServiceStatus reads its size.
     */
    private final Set<UUID> waitingUpdateTasks = ConcurrentHashMap.newKeySet();

    private final RoamingTableSAXXMLSerializer roamingTableSerializer;

    private final XMLToolkit xmlToolkit = new XMLToolkit();

    /**
     * Null until the first roamingTableChanged. Readers copy it into a local first, so one call
     * works on a single table even if it is replaced meanwhile.
     */
    private volatile InternalRoamingTable roamingTable;

    /**
     * Last queue size reported by updateTaskQueueChanged; it stays 0 until the first report.
     */
    private volatile int waitingRequests;

    /**
     * Null until the first tasksAdded, and reported that way in the status.
     */
    private volatile DateTime lastTasksAdded;

    /**
     * Always replaced by a completely built document and never changed in place.
     */
    private volatile Document registeredLabelsDocument;

    public AccessPointThickServiceStatusUpdater(AccessPointConfigurationManager configurationManager, AccessPointSystemAttributes systemAttributes,
            AccessPointRuntimeConfiguration runtimeConfiguration, ConnectionStatus initialStatus) throws InitializationException {
        super(configurationManager, systemAttributes, runtimeConfiguration, new ThinAPVisibilityContext(CommDaemonStatusDisplay.FULL, null), initialStatus);
        this.roamingTableSerializer = new RoamingTableSAXXMLSerializer();
        // roamingTable is still null here, so this publishes a document with only an empty
        // registered-labels root.
        updateRegisteredLabelDocument();
    }

    public InternalRoamingTable parseRoamingTable(InputStream inputStream, String remoteHostName, String remoteHostAddress) throws SerializeException {
        // Parses with the default label type mapping and tags the result with this access point's
        // id and the host that sent the table; a parse failure propagates as SerializeException.
        return new DefaultInternalRoamingTable(roamingTableSerializer.parseXML(inputStream, DefaultLabelTypeMapping.INSTANCE), systemAttributes.getId(),
                remoteHostName, remoteHostAddress);
    }

    /**
     * The registered labels, transformed by the named stylesheet resource when one is given.
     */
    public ContentProducer getRegisteredLabelsContentProducer(String stylesheet) {
        Transformer transformer;
        try {
            // A null or empty name gives an identity transformer, so the document is written out
            // unchanged.
            if (stylesheet == null || stylesheet.isEmpty()) {
                transformer = TransformerFactory.newInstance().newTransformer();
            } else {
                // The name is resolved as a classpath resource relative to this class's package
                // unless it starts with "/". The stream is closed once the transformer is
                // compiled.
                try (InputStream xsl = getClass().getResourceAsStream(stylesheet)) {
                    if (xsl == null) {
                        throw new IllegalArgumentException("Unknown stylesheet " + stylesheet);
                    }
                    transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
                }
            }
        } catch (TransformerConfigurationException | IOException exc) {
            // A broken stylesheet and an unreadable one both reach the caller as
            // IllegalArgumentException, the same way an unknown name does.
            throw new IllegalArgumentException(exc);
        }
        // Passes the document current at this call; a later rebuild replaces the field but not the
        // document this producer already holds.
        return new XMLContentProducer(registeredLabelsDocument, transformer, null);
    }

    public void updateRegisteredLabelDocument() {
        Document document = xmlToolkit.newDocument();
        Element root = (Element) document.appendChild(document.createElement("registered-labels"));
        InternalRoamingTable table = roamingTable;
        if (table != null) {
            for (Address address : table.getRegisteredLabels()) {
                Element label = (Element) root.appendChild(document.createElement("label"));
                label.setAttribute("address", address.toString());
                // Example: with registered {A, B} and assigned {B}, A gets assigned="false" and B
                // gets assigned="true".
                label.setAttribute("assigned", String.valueOf(table.getAssignedLabels().contains(address)));
            }
        }
        // Assigned only after the whole tree is built, so readers never see a half-filled
        // document.
        registeredLabelsDocument = document;
    }

    public void connectionStatusChanged(ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    @Override
    protected ServiceStatus createServiceStatus(DateTime now) {
        ServiceStatus status = new ServiceStatus();
        addCommonProperties(status, configurationManager.getWirelessConfiguration().getWirelessChannel(), envPropertiesHolder.get(), now);
        addJVMProperties(status, envPropertiesHolder.get(), now);
        addThinAP20SpecificProperties(status);
        // Read once so all roaming properties come from the same table. Without a table the status
        // shows valid false, no update time, zero counts and no channels.
        InternalRoamingTable table = roamingTable;
        status.setProperty("roaming-table-valid", table != null && table.isValid());
        status.setProperty("roaming-table-update-time", table != null ? table.getUpdateTime() : null);
        status.setProperty("registered-labels", table != null ? table.getRegisteredLabelsCount() : 0);
        status.setProperty("assigned-labels", table != null ? table.getAssignedLabelsCount() : 0);
        status.setProperty("used-channels", table != null ? table.getUsedChannelsString() : "");
        status.setProperty("waiting-update-tasks", waitingUpdateTasks.size());
        status.setProperty("waiting-requests", waitingRequests);
        status.setProperty("last-tasks-added", lastTasksAdded);
        addProblems(status, now);
        return status;
    }

    @Override
    public void updateTaskAdded(UpdateTask updateTask) {
        // An addition is handled like a change, so a task that is already finished when it is
        // added is never counted.
        updateTaskChanged(updateTask);
    }

    @Override
    public void updateTaskChanged(UpdateTask updateTask) {
        // Only external update tasks are counted; other kinds are ignored.
        if (updateTask instanceof ExternalUpdateTask) {
            ExternalUpdateTask externalUpdateTask = (ExternalUpdateTask) updateTask;
            if (externalUpdateTask.isFinished()) {
                // A task that changes to finished leaves the set even if no removal event follows.
                waitingUpdateTasks.remove(externalUpdateTask.getTaskId());
            } else {
                waitingUpdateTasks.add(externalUpdateTask.getTaskId());
            }
        }
    }

    @Override
    public void updateTaskRemoved(UpdateTask updateTask) {
        if (updateTask instanceof ExternalUpdateTask) {
            waitingUpdateTasks.remove(((ExternalUpdateTask) updateTask).getTaskId());
        }
    }

    @Override
    public void roamingTableChanged(InternalRoamingTable roamingTable) {
        this.roamingTable = roamingTable;
        // Rebuilt on every change so the served document matches the new table.
        updateRegisteredLabelDocument();
    }

    @Override
    public void tasksAdded() {
        // Wall-clock time of the call, not the slot tick time passed to processing tasks.
        lastTasksAdded = DateTime.now();
    }

    @Override
    public void problemDetected(AccessPointProblem problem) {
        // Keyed by problem kind, so a repeated problem only moves its time forward and each kind
        // keeps its latest occurrence.
        problems.put(problem, DateTime.now());
    }

    @Override
    public void uartError() {
        problems.put(AccessPointProblem.UART_ERROR, DateTime.now());
    }

    @Override
    public void updateTaskQueueChanged(int waitingRequests) {
        // The figure is replaced on each report, not accumulated.
        this.waitingRequests = waitingRequests;
    }
}
