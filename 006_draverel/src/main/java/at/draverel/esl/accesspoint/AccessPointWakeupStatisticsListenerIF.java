package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.JoinRequest;
import at.draverel.esl.core.JoinStatus;
import at.draverel.esl.core.LabelEventListener;
import at.draverel.esl.core.WakeupListener;
import at.draverel.esl.wireless.Address;

import java.util.Collection;

import org.joda.time.DateTime;
import org.w3c.dom.Document;

/**
 * Keeps what the labels reported (wakeups, join requests, events) and gives it as XML documents.
 */
public interface AccessPointWakeupStatisticsListenerIF extends WakeupListener, LabelEventListener, RoamingTableListener {

    boolean isAcceptAllLabels();

    Collection<JoinRequest> getAllJoinRequests();

    Document getAllJoinRequestsDocument();

    /**
     * withinSeconds 0 takes join requests of any age.
     */
    Document getJoinRequestsWithJoinStatusDocument(JoinStatus joinStatus, int withinSeconds);

    Document getLabelEventsDocument();

    Document getAssignedLabelsDocument();

    Document getLabelsWithConnectionStatusDocument(ConnectionStatus connectionStatus, boolean assignedOnly);

    Document getLabelsLastSeenWithinSecondsDocument(int lastSeenWithinSeconds);

    Document getLabelDocument(Address labelAddress);

    void timeoutLabelEvents(DateTime now, int validTimeInMinutes);

    /**
     * Forgets labels that were not seen for a day.
     */
    void timeoutWakeupStatistics(DateTime now);
}
