/*
 * Immutable record of one join attempt: the label address that asked, the access point it asked,
 * when it asked, and how it ended. All fields are fixed at construction.
 */
package at.draverel.esl.core;

import at.draverel.esl.wireless.Address;

import org.joda.time.DateTime;

/**
 * A label asking an access point to join its network, and how that ended.
 */
public class JoinRequest {

    private final Address address;
    private final int accessPointId;
    private final DateTime time;
    private final JoinStatus joinStatus;

    public JoinRequest(Address address, int accessPointId, DateTime time, JoinStatus joinStatus) {
        this.address = address;
        this.accessPointId = accessPointId;
        // The time is taken as given; the class does not stamp it.
        this.time = time;
        this.joinStatus = joinStatus;
    }

    public Address getAddress() {
        return address;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public DateTime getTime() {
        return time;
    }

    public JoinStatus getJoinStatus() {
        return joinStatus;
    }
}
