/*
 * Parses in this order: a restart flag byte, the first slot id, a slot count and a sync length,
 * then that many equal-length sync blocks. A count byte follows, then that many data blocks, each
 * with a slot offset byte, an int length and its bytes.
 */
package at.draverel.toolkit.tcp.thinap;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Sync packet. It contains slot sync information and the data blocks belonging to the slots.
 */
public class ThinAPSyncPacket extends ThinAPPacket {

    private boolean commRestartReply;
    private int firstSlotId;
    private short slotCount;
    private byte[][] syncs;
    private DataBlock[] syncDatas;

    protected ThinAPSyncPacket() {
        super(ThinAPPacketIdentifier.SYNC);
    }

    @Override
    public void fillWithDataFrom(ByteBuffer inputBuffer) {
        commRestartReply = getUnsignedByte(inputBuffer) == 1;

        firstSlotId = getUnsignedShort(inputBuffer);

        slotCount = getUnsignedByte(inputBuffer);

        int syncLengthInBytes = getUnsignedShort(inputBuffer);

        syncs = new byte[slotCount][];
        for (int idx = 0; idx < slotCount; idx++) {
            byte[] syncData = new byte[syncLengthInBytes];
            // get throws BufferUnderflowException when fewer than syncLengthInBytes bytes remain.
            inputBuffer.get(syncData);
            syncs[idx] = syncData;
        }

        syncDatas = new DataBlock[getUnsignedByte(inputBuffer)];


        for (int idx = 0; idx < syncDatas.length; idx++) {
            short slotOffset = getUnsignedByte(inputBuffer);

            int dataLength = inputBuffer.getInt();
            // The length is read in the buffer's byte order and checked before allocating, so a
            // negative or oversized value fails at once.
            if (dataLength < 0 || dataLength > inputBuffer.remaining()) {
                throw new BufferUnderflowException();
            }
            byte[] data = new byte[dataLength];
            inputBuffer.get(data);

            // Slot ids become absolute here: first slot 100 with offset 3 gives 103.
            syncDatas[idx] = new DataBlock(firstSlotId + slotOffset, data);
        }
    }

    public boolean isCommRestartReply() {
        return commRestartReply;
    }

    public short getSlotCount() {
        return slotCount;
    }

    public int getFirstSlotId() {
        return firstSlotId;
    }

    public byte[] getSync(int idx) {
        return syncs[idx];
    }

    public DataBlock[] getDataBlocks() {
        return syncDatas;
    }
}
