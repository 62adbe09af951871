package at.draverel.esl.wireless;

import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.security.Pin;

/**
 * A registered label of the roaming table, the access point it is assigned to (0 for none), its
 * type and PIN (null for none).
 */
public class RoamingAssignment {

    private final Address address;

    private final Pin pin;

    private final LabelType labelType;

    private final int accessPointId;

    public RoamingAssignment(Address address, Pin pin, LabelType labelType, int accessPointId) {
        this.address = address;
        this.pin = pin;
        this.labelType = labelType;
        this.accessPointId = accessPointId;
    }

    public Address getAddress() {
        return address;
    }

    public boolean isAssigned() {
        return accessPointId != 0;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public boolean hasPin() {
        return pin != null;
    }

    public Pin getPin() {
        return pin;
    }

    public LabelType getLabelType() {
        return labelType;
    }
}
