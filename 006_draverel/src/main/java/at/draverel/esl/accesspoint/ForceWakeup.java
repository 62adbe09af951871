package at.draverel.esl.accesspoint;

import at.draverel.esl.wireless.Address;

/**
 * Asks a label to wake up again after the given number of slots.
 */
public class ForceWakeup {

    private final Address address;

    private final int slotsToSleep;

    public ForceWakeup(Address address, int slotsToSleep) {
        this.address = address;
        this.slotsToSleep = slotsToSleep;
    }

    public Address getAddress() {
        return address;
    }

    public int getSlotsToSleep() {
        return slotsToSleep;
    }
}
