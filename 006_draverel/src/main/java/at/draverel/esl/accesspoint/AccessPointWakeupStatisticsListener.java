/*
 * Collects what labels report through the listener callbacks and builds XML documents from it on
 * demand. Callbacks overwrite the latest wakeup statistic and join request per address, append
 * label events and swap the roaming table. Label documents take their addresses from the wakeup
 * statistics, from the table's assigned labels, or from both. They derive each label's connection
 * status at build time from its last ping reply. The two timeout methods are the only places
 * entries are removed, so without them the maps and the event list only grow.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.JoinRequest;
import at.draverel.esl.core.JoinStatus;
import at.draverel.esl.core.LabelEvent;
import at.draverel.esl.roaming.InternalRoamingTable;
import at.draverel.esl.type.WakeupStatistic;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Latest wakeup statistic and join request per label, the label events not yet timed out, and the
 * current roaming table. A label is ONLINE while its last ping reply is younger than twice the
 * roaming table's ping interval (at least ten minutes).
 */
public class AccessPointWakeupStatisticsListener implements AccessPointWakeupStatisticsListenerIF {

    /**
     * Floor for the online window. Example: a ping interval of 3 gives 2 * 3 = 6, so 10 minutes
     * apply; an interval of 8 gives 16.
     */
    private static final int MINIMUM_ONLINE_MINUTES = 10;
    /**
     * Wakeup statistics and join requests older than this are dropped by timeoutWakeupStatistics.
     */
    private static final int WAKEUP_STATISTIC_VALID_HOURS = 24;

    private final Map<Address, WakeupStatistic> wakeupStatistics = new ConcurrentHashMap<>();
    private final Map<Address, JoinRequest> joinRequests = new ConcurrentHashMap<>();
    /**
     * Copy-on-write list: documents iterate a snapshot in arrival order while events are added or
     * removed. Duplicate events are all kept.
     */
    private final Collection<LabelEvent> labelEvents = new CopyOnWriteArrayList<>();
    /**
     * Null until the first roamingTableChanged; every reader copies it into a local before use.
     */
    private volatile InternalRoamingTable roamingTable;
    private final XMLToolkit xmlToolkit;

    public AccessPointWakeupStatisticsListener() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }

    @Override
    public void receivedWakeup(WakeupStatistic wakeupStatistic) {
        // A newer statistic for the same address replaces the older one.
        wakeupStatistics.put(wakeupStatistic.getAddress(), wakeupStatistic);
    }

    @Override
    public void receivedJoinRequest(JoinRequest joinRequest) {
        joinRequests.put(joinRequest.getAddress(), joinRequest);
    }

    @Override
    public void receivedLabelEvent(LabelEvent labelEvent) {
        labelEvents.add(labelEvent);
    }

    @Override
    public void receivedEventConfirm(Address labelAddress) {
        // the label got its confirmation; the events stay listed until they time out
    }

    @Override
    public void roamingTableChanged(InternalRoamingTable roamingTable) {
        this.roamingTable = roamingTable;
    }

    @Override
    public boolean isAcceptAllLabels() {
        InternalRoamingTable table = roamingTable;
        // Without a table, labels are not all accepted.
        return table != null && table.isAcceptAllLabels();
    }

    @Override
    public Collection<JoinRequest> getAllJoinRequests() {
        // Returns a copy, so callers cannot change the map.
        return new ArrayList<>(joinRequests.values());
    }

    @Override
    public Document getAllJoinRequestsDocument() {
        // A null status and 0 seconds switch off both filters.
        return getJoinRequestsWithJoinStatusDocument(null, 0);
    }

    @Override
    public Document getJoinRequestsWithJoinStatusDocument(JoinStatus joinStatus, int withinSeconds) {
        Document document = xmlToolkit.newDocument();
        Element root = append(document, document, "join-requests");
        // Any value of withinSeconds that is not positive, including a negative one, means no age
        // limit.
        DateTime oldest = withinSeconds > 0 ? DateTime.now().minusSeconds(withinSeconds) : null;
        for (JoinRequest joinRequest : joinRequests.values()) {
            // Example: withinSeconds 60 at 12:01:00 gives oldest 12:00:00. A request at exactly
            // 12:00:00 is kept because the test is !isBefore.
            if ((joinStatus == null || joinRequest.getJoinStatus() == joinStatus) && (oldest == null || !joinRequest.getTime().isBefore(oldest))) {
                Element element = append(document, root, "join-request");
                element.setAttribute("address", joinRequest.getAddress().toString());
                element.setAttribute("access-point-id", String.valueOf(joinRequest.getAccessPointId()));
                element.setAttribute("status", joinRequest.getJoinStatus().name());
                element.setAttribute("time", joinRequest.getTime().toString());
            }
        }
        return document;
    }

    @Override
    public Document getLabelEventsDocument() {
        Document document = xmlToolkit.newDocument();
        Element root = append(document, document, "label-events");
        for (LabelEvent labelEvent : labelEvents) {
            Element element = append(document, root, "label-event");
            element.setAttribute("id", labelEvent.getEventId().toString());
            element.setAttribute("address", labelEvent.getAddress().toString());
            element.setAttribute("time", labelEvent.getTime().toString());
            element.setAttribute("type", String.valueOf(labelEvent.getType()));
            element.setAttribute("data", String.valueOf(labelEvent.getData()));
        }
        return document;
    }

    @Override
    public Document getAssignedLabelsDocument() {
        InternalRoamingTable table = roamingTable;
        // With no table the empty set yields a document that has only the labels root.
        return labelsDocument(table != null ? table.getAssignedLabels() : new TreeSet<Address>(), null, 0);
    }

    @Override
    public Document getLabelsWithConnectionStatusDocument(ConnectionStatus connectionStatus, boolean assignedOnly) {
        InternalRoamingTable table = roamingTable;
        // assignedOnly takes just the table's assigned labels. Otherwise it takes every label with
        // a wakeup statistic plus the assigned ones.
        Set<Address> labels = assignedOnly ? (table != null ? table.getAssignedLabels() : new TreeSet<Address>()) : knownLabels();
        return labelsDocument(labels, connectionStatus, 0);
    }

    @Override
    public Document getLabelsLastSeenWithinSecondsDocument(int lastSeenWithinSeconds) {
        // Only labels with a wakeup statistic can pass the age filter.
        return labelsDocument(wakeupStatistics.keySet(), null, lastSeenWithinSeconds);
    }

    @Override
    public Document getLabelDocument(Address labelAddress) {
        Document document = xmlToolkit.newDocument();
        // The label element becomes the document root. An unknown address still gives one, with
        // status OFFLINE, assigned false and no statistic attributes.
        appendLabel(document, document, labelAddress, DateTime.now());
        return document;
    }

    @Override
    public void timeoutLabelEvents(DateTime now, int validTimeInMinutes) {
        DateTime oldest = now.minusMinutes(validTimeInMinutes);
        // An event timed exactly at oldest is kept, since isBefore is strict.
        labelEvents.removeIf(labelEvent -> labelEvent.getTime().isBefore(oldest));
    }

    @Override
    public void timeoutWakeupStatistics(DateTime now) {
        DateTime oldest = now.minusHours(WAKEUP_STATISTIC_VALID_HOURS);
        // Statistics that have no ping reply time are dropped as well.
        wakeupStatistics.values().removeIf(statistic -> statistic.getLastPingReplyTime() == null || statistic.getLastPingReplyTime().isBefore(oldest));
        // Join requests age by their own time, over the same 24 hours.
        joinRequests.values().removeIf(joinRequest -> joinRequest.getTime().isBefore(oldest));
    }

    private Set<Address> knownLabels() {
        // Ordered by address text, so a label found in both sources appears once and output is
        // sorted by that text.
        Set<Address> labels = new TreeSet<>((first, second) -> first.toString().compareTo(second.toString()));
        labels.addAll(wakeupStatistics.keySet());
        InternalRoamingTable table = roamingTable;
        if (table != null) {
            labels.addAll(table.getAssignedLabels());
        }
        return labels;
    }

    private Document labelsDocument(Collection<Address> labels, ConnectionStatus connectionStatus, int lastSeenWithinSeconds) {
        Document document = xmlToolkit.newDocument();
        Element root = append(document, document, "labels");
        // One instant serves the whole document, so every label is judged against the same time.
        DateTime now = DateTime.now();
        for (Address address : labels) {
            if (connectionStatus != null && getConnectionStatus(address, now) != connectionStatus) {
                continue;
            }
            // A positive limit excludes labels without a statistic or ping time, and those whose
            // last reply is older than the limit.
            if (lastSeenWithinSeconds > 0) {
                WakeupStatistic statistic = wakeupStatistics.get(address);
                if (statistic == null || statistic.getLastPingReplyTime() == null
                        || statistic.getLastPingReplyTime().isBefore(now.minusSeconds(lastSeenWithinSeconds))) {
                    continue;
                }
            }
            appendLabel(document, root, address, now);
        }
        return document;
    }

    private ConnectionStatus getConnectionStatus(Address address, DateTime now) {
        WakeupStatistic statistic = wakeupStatistics.get(address);
        if (statistic == null || statistic.getLastPingReplyTime() == null) {
            return ConnectionStatus.OFFLINE;
        }
        InternalRoamingTable table = roamingTable;
        // Twice the table's ping interval, but never less than the ten-minute floor; without a
        // table the floor alone applies.
        int onlineMinutes = Math.max(MINIMUM_ONLINE_MINUTES, table != null ? 2 * table.getPingIntervalInMinutes() : 0);
        // Strictly less, so a label is OFFLINE at exactly the window. Example: with interval 10
        // the window is 20, so 19 minutes give ONLINE and 20 give OFFLINE.
        return statistic.getMinutesSinceLastPingReply(now).getMinutes() < onlineMinutes ? ConnectionStatus.ONLINE : ConnectionStatus.OFFLINE;
    }

    private void appendLabel(Document document, org.w3c.dom.Node parent, Address address, DateTime now) {
        Element element = append(document, parent, "label");
        element.setAttribute("address", address.toString());
        element.setAttribute("status", getConnectionStatus(address, now).name());
        InternalRoamingTable table = roamingTable;
        element.setAttribute("assigned", String.valueOf(table != null && table.getAssignedLabels().contains(address)));
        WakeupStatistic statistic = wakeupStatistics.get(address);
        // Statistic attributes appear only when a statistic exists; firmware and radio values each
        // need their own part to be present.
        if (statistic != null) {
            element.setAttribute("access-point-id", String.valueOf(statistic.getAccessPointId()));
            if (statistic.getLastPingReplyTime() != null) {
                element.setAttribute("last-seen", statistic.getLastPingReplyTime().toString());
            }
            if (statistic.getPing() != null) {
                element.setAttribute("firmware", String.valueOf(statistic.getPing().getFirmwareVersion()));
            }
            if (statistic.getRxMetrics() != null) {
                element.setAttribute("rssi", String.valueOf(statistic.getRxMetrics().getRssi()));
                element.setAttribute("lqi", String.valueOf(statistic.getRxMetrics().getLqi()));
            }
            element.setAttribute("key-unset", String.valueOf(statistic.isKeyUnset()));
        }
        JoinRequest joinRequest = joinRequests.get(address);
        if (joinRequest != null) {
            // Only present while a join request for the label is still kept.
            element.setAttribute("join-status", joinRequest.getJoinStatus().name());
        }
    }

    private static Element append(Document document, org.w3c.dom.Node parent, String name) {
        // Creates the element with the owning document; the parent may be the document itself when
        // building a root.
        Element element = document.createElement(name);
        parent.appendChild(element);
        return element;
    }
}
