/*
 * Immutable value for one event a label reported, identified by eventId. It carries the sender
 * address, the time, and two raw integers that this class does not interpret.
 */
package at.draverel.esl.core;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * An event a label reported (e.g. a button press), with its type and data.
 */
public class LabelEvent {

    private final UUID eventId;
    private final Address address;
    private final DateTime time;
    /**
     * Type and data stay plain ints here; what they mean is left to whoever receives the event.
     */
    private final int type;
    private final int data;

    public LabelEvent(UUID eventId, Address address, DateTime time, int type, int data) {
        this.eventId = eventId;
        this.address = address;
        this.time = time;
        this.type = type;
        this.data = data;
    }

    public UUID getEventId() {
        return eventId;
    }

    public Address getAddress() {
        return address;
    }

    public DateTime getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public int getData() {
        return data;
    }
}
