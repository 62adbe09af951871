package at.draverel.toolkit.tcp.thinap;

/**
 * Data sent in one slot of a sync packet.
 */
public class DataBlock {

    private final int slotId;
    private final byte[] data;

    public DataBlock(int slotId, byte[] data) {
        this.slotId = slotId;
        this.data = data;
    }

    public int getSlotId() {
        return slotId;
    }

    public byte[] getData() {
        return data;
    }
}
