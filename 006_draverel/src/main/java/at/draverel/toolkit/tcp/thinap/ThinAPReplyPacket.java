/*
 * Models a reply with one fixed-length data block per slot. fillWithDataFrom fills every field
 * from a received buffer. Alternatively, createEmptyWith, the two setters and repeated
 * addReplyData calls build one that toBytes writes in little-endian order with an int length
 * prefix.
 */
package at.draverel.toolkit.tcp.thinap;

import at.draverel.toolkit.log.ESLLogger;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reply packet carrying one data block per slot, starting at the first slot id.
 */
public class ThinAPReplyPacket extends ThinAPPacket {

    static ESLLogger logger = ESLLogger.getLogger(ThinAPReplyPacket.class);

    private boolean restartSlotSet;
    private int restartSlotId;

    private int firstSlotId;
    private int slotReplyLength;
    private byte[][] replyData;

    /**
     * Next free index for addReplyData; data offered once the array is full is dropped.
     */
    private int replyIdx = 0;

    protected ThinAPReplyPacket() {
        super(ThinAPPacketIdentifier.REPLY);
    }

    protected ThinAPReplyPacket(int numReplies) {
        super(ThinAPPacketIdentifier.REPLY);
        replyData = new byte[numReplies][];
    }

    @Override
    public void fillWithDataFrom(ByteBuffer inputBuffer) {
        // Field order: first slot id (unsigned short), reply count (unsigned byte), restart flag
        // (byte, 1 means set), restart slot id (short), reply length (unsigned short), all read in
        // the buffer's current byte order.
        firstSlotId = getUnsignedShort(inputBuffer);

        short slotReplyCount = getUnsignedByte(inputBuffer);
        restartSlotSet = getUnsignedByte(inputBuffer) == 1;

        restartSlotId = inputBuffer.getShort();

        slotReplyLength = getUnsignedShort(inputBuffer);

        // Cast to long before multiplying. Example: 3 replies of 4 bytes need 12 remaining bytes,
        // otherwise BufferUnderflowException is thrown before any array is allocated.
        if ((long) slotReplyCount * slotReplyLength > inputBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        replyData = new byte[slotReplyCount][slotReplyLength];

        byte[] tempArray;
        for (int idx = 0; idx < slotReplyCount; idx++) {
            tempArray = replyData[idx];
            inputBuffer.get(tempArray);
        }
    }

    public int getFirstSlotId() {
        return firstSlotId;
    }

    public boolean isRestartSlotSet() {
        return restartSlotSet;
    }

    public int getRestartSlotId() {
        return restartSlotId;
    }

    public int getSlotReplyCount() {
        return replyData.length;
    }

    public int getSlotReplyLength() {
        return slotReplyLength;
    }

    /**
     * Gets the reply data for a slot id, relative to the first slot id.
     */
    public byte[] getReplyDataById(int slotId) {
        // The index is the slot id minus firstSlotId: with first slot 10, slot 12 maps to index 2.
        // Ids outside that range throw ArrayIndexOutOfBoundsException.
        return replyData[slotId - firstSlotId];
    }

    /**
     * Gets the reply data at an array index.
     */
    public byte[] getReplyDataByIdx(int idx) {
        return replyData[idx];
    }

    public static ThinAPReplyPacket createEmptyWith(int numReplies) {
        return new ThinAPReplyPacket(numReplies);
    }

    public void setFirstSlotId(int firstSlotId) {
        this.firstSlotId = firstSlotId;
    }

    public void setSlotReplyLength(int slotReplyLength) {
        this.slotReplyLength = slotReplyLength;
    }


    public void addReplyData(byte[] data) {
        if (replyIdx < replyData.length) {
            replyData[replyIdx++] = data;
        }
    }

    public byte[] toBytes() {
        // The data size plus 6 is written as the length, and 4 more bytes hold that int itself.
        // Example: 2 replies of 4 bytes give packetLength 14 and an 18-byte array.
        final int packetLength = slotReplyLength * replyData.length + 6;
        ByteBuffer buffer = ByteBuffer.allocate(packetLength + 4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(packetLength);
        buffer.put(this.getType().header());
        buffer.putShort((short) firstSlotId);
        // The count is cast to a byte, and firstSlotId and slotReplyLength to shorts, so larger
        // values keep only their low bits.
        buffer.put((byte) replyData.length);
        buffer.putShort((short) slotReplyLength);
        for (int idx = 0; idx < replyData.length; idx++) {
            // Writes each entry's own length, so every entry must be set and exactly
            // slotReplyLength bytes long. A longer one overflows the buffer, and a shorter one
            // leaves trailing zero bytes.
            buffer.put(replyData[idx], 0, replyData[idx].length);
        }

        byte[] temp = buffer.array();
        if (logger.isDebugEnabled()) {
            logger.debug("Replay Packet: length = %d, array.length = %d", packetLength, temp.length);
        }
        return temp;
    }


}
