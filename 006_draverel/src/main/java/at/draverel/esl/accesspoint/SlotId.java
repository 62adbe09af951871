package at.draverel.esl.accesspoint;

/**
 * A slot of the radio cycle. Slots count from 0 to 1023 and then wrap.
 */
public class SlotId {

    public static final int SLOT_COUNT = 1024;

    /**
     * The last slot of each cycle carries no update tasks.
     */
    private static final int EMPTY_SLOT = SLOT_COUNT - 1;

    private final int id;

    public SlotId(int id) {
        if (id < 0 || id >= SLOT_COUNT) {
            throw new IllegalArgumentException("Invalid slot id " + id);
        }
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean isEmptySlot() {
        return id == EMPTY_SLOT;
    }

    public SlotId next() {
        return new SlotId((id + 1) % SLOT_COUNT);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SlotId && ((SlotId) obj).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
