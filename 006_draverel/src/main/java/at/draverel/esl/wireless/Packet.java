package at.draverel.esl.wireless;

/**
 * A radio packet and the address it goes to.
 */
public class Packet {

    private final Address address;

    public Packet(Address address) {
        this.address = address;
    }

    public Address getAddress() {
        return address;
    }

    @Override
    public String toString() {
        return String.format("%s to %s", getClass().getSimpleName(), address);
    }
}
