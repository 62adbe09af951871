package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.accesspoint.tcp.TCPWirelessTransmitter;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;
import at.draverel.toolkit.tcp.thinap.ThinAPReplyPacket;

import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The slot traffic of a UDP thin access point. A slot request is the byte 174 followed by a ThinAP
 * REPLY packet without its length field (type byte, first slot, reply count, restart flag and
 * slot, reply length, the slot replies); the syncs go back as ThinAP SYNC packets through the
 * forwarder. The first slot request starts the slot traffic, at its restart slot if it has one,
 * else after its last replied slot.
 */
public class UDPWirelessTransmitter extends TCPWirelessTransmitter {

    private static final ESLLogger logger = ESLLogger.getLogger(UDPWirelessTransmitter.class);

    private final SlotIdReaderStrategy slotIdReaderStrategy;

    public UDPWirelessTransmitter(SlotPipeline slotPipeline, SlotPipelineProcessing slotPipelineProcessing, AccessPoint accessPoint, int apId,
            AccessPointMessageForwarder forwarder, SlotIdReaderStrategy slotIdReaderStrategy) {
        // a UDP thin access point reports its channel in the init packet, it sends no UPDATE packets
        super(slotPipeline, slotPipelineProcessing, slotPipelineProcessing.getSoftSynchronizer(), accessPoint, apId, forwarder, accessPoint,
                slotIdReaderStrategy, null);
        this.slotIdReaderStrategy = slotIdReaderStrategy;
    }

    /**
     * Takes a slot request; the prepared syncs are sent back only when toSend is set.
     */
    public synchronized void receivedMessage(DatagramPacket packet, boolean toSend) {
        ByteBuffer buffer = ByteBuffer.wrap(packet.getData(), packet.getOffset() + 1, packet.getLength() - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
        ThinAPPacket decoded;
        try {
            decoded = ThinAPPacket.decode(buffer, buffer.remaining());
        } catch (RuntimeException exc) {
            logger.warn("AP %d: invalid slot request (%s)", getApId(), exc.toString());
            return;
        }
        if (!(decoded instanceof ThinAPReplyPacket)) {
            logger.warn("AP %d: slot request without slot replies (%s)", getApId(), decoded.getType());
            return;
        }
        ThinAPReplyPacket replyPacket = (ThinAPReplyPacket) decoded;
        if (!isStarted()) {
            // no sync was sent for the replied slots
            reinitializeAndRestart(replyPacket.isRestartSlotSet() ? slotIdReaderStrategy.readSlotId(replyPacket.getRestartSlotId(), 0)
                    : slotIdReaderStrategy.readSlotId(replyPacket.getFirstSlotId(), replyPacket.getSlotReplyCount()));
            return;
        }
        acceptReplies(replyPacket, toSend);
    }
}
