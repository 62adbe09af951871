package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.ChannelStatus;
import at.draverel.esl.accesspoint.RequestQueue;
import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.toolkit.log.ESLLogger;

/**
 * Points the slot channel at the communication daemon on this machine, so the slot channel task
 * opens it (again). While the slot channel is not up, waiting webservice requests are reported,
 * because the access point takes them only on slots.
 */
public class TCPHandleSlotChannelConnectionTask implements ESLProcessingTask {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPHandleSlotChannelConnectionTask.class);

    private final RequestQueue requestQueue;

    private final TCPSlotChannelTask slotChannelTask;

    public TCPHandleSlotChannelConnectionTask(RequestQueue requestQueue, TCPSlotChannelTask slotChannelTask) {
        this.requestQueue = requestQueue;
        this.slotChannelTask = slotChannelTask;
    }

    @Override
    public void run() throws Exception {
        if (slotChannelTask.getRemoteAddress() == null) {
            slotChannelTask.setRemoteAddress(TCPControlChannelTask.COMMUNICATION_DAEMON_ADDRESS);
        }
        if (slotChannelTask.getStatus() != ChannelStatus.CONNECTED && requestQueue.size() > 0) {
            logger.warn("Slot channel is not connected, %d webservice requests wait.", requestQueue.size());
        }
    }
}
