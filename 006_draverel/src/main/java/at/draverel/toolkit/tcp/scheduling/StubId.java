/*
 * A connection id made of one int. Equality, hash code and text all come from that int, so equal
 * numbers make equal map keys.
 */
package at.draverel.toolkit.tcp.scheduling;

public class StubId implements ConnectionId {

    private final int id;

    public StubId(int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof StubId && ((StubId) obj).id == id;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
