/*
 * Holds one outgoing packet and the count of its bytes already copied, so a packet larger than the
 * output buffer can be moved across several write calls.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;

import java.nio.ByteBuffer;

public class TCPQueueElement {

    private static ESLLogger logger = ESLLogger.getLogger(TCPQueueElement.class);

    public final byte[] packetData;
    public final int filledBytes;

    public int transfered;

    public TCPQueueElement(byte[] packetData, int filledBytes) {
        this.packetData = packetData;
        this.filledBytes = filledBytes;
        this.transfered = 0;
    }

    /**
     * Returns true only when all remaining bytes fit. Otherwise it fills the buffer, advances
     * transfered and returns false, leaving the element queued; a full buffer returns false
     * without copying.
     */
    public boolean transferTo(ByteBuffer buffer) {
        if (!buffer.hasRemaining()) {
            logger.warn("TCP channel output buffer is full!!! If this happens it means that the previous transfer has not yet been completed.");
            return false;
        }

        int toTransfer = filledBytes - transfered;
        if (buffer.remaining() >= toTransfer) {
            buffer.put(packetData, transfered, toTransfer);
            logger.info("Transfered = %d", toTransfer);
            return true;
        }

        int bufferSpace = buffer.remaining();
        buffer.put(packetData, transfered, bufferSpace);
        transfered += bufferSpace;
        logger.info("Not enough space in the output buffer for whole packet. Transfered = %d", bufferSpace);
        return false;
    }
}
