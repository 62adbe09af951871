/*
 * Buffers incoming TCP packets in a queue bounded to six and drains it on its own named thread. A
 * ThinAPPacket of a binary type goes to the current transmitter, and any other ThinAPPacket goes
 * to the slot channel handler. accept never blocks, and setTransmitter swaps the target while the
 * thread runs. shutdown sets a flag, offers a close packet and waits until run's finally block
 * marks the thread finished.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.tcp.SlotChannelHandler;
import at.draverel.esl.accesspoint.tcp.TCPWirelessTransmitter;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.InternalClosePacket;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues packets received from the access point and dispatches binary packets
 * to the wireless transmitter and all others to the slot channel handler.
 * 
 */
public class TCPReplyReceiver implements Runnable, Shutdownable, PacketDestinationStrategy {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPReplyReceiver.class);

    /**
     * Both flags are volatile because the worker thread and the caller of shutdown() read and
     * write them; shutdownFinished is set only in run's finally block.
     */
    private volatile boolean shutdownRequested = false;
    private volatile boolean shutdownFinished  = false;

    private final BlockingQueue<TCPPacket> queue;
    /**
     * Volatile because a pipeline restart swaps it while the worker thread reads it.
     */
    private volatile TCPWirelessTransmitter transmitter;

    private volatile SlotChannelHandler slotChannelHandler;

    public TCPReplyReceiver(TCPWirelessTransmitter transmitter) {
        this.transmitter = transmitter;
        // Capacity six: while six packets are waiting, accept drops each further one.
        queue = new LinkedBlockingQueue<TCPPacket>(6);
    }

    public void setSlotChannelHandler(SlotChannelHandler slotChannelHandler) {
        this.slotChannelHandler = slotChannelHandler;
    }

    public void setTransmitter(TCPWirelessTransmitter transmitter) {
        this.transmitter = transmitter;
    }

    @Override
    public void run() {
        try {
            while (!shutdownRequested) {
                TCPPacket temp;
                try {
                    // Returns null after 2 seconds with no packet; null and any packet that is not
                    // a ThinAPPacket fail the instanceof check and are skipped, so the loop
                    // rechecks the shutdown flag.
                    temp = queue.poll(2, TimeUnit.SECONDS);
                    if (temp instanceof ThinAPPacket) {
                        ThinAPPacket packet = (ThinAPPacket)temp;
                        if (packet.getType().isBinary()) {
                            transmitter.accept(packet);
                        } else {
                            slotChannelHandler.accept(packet);
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; only shutdownRequested ends the loop.
                    logger.logException(e);
                }
            }
        } catch (Exception e) {
            logger.logException(e);
        } finally {
            shutdownFinished = true;
        }
    }

    @Override
    public void shutdown() {
        shutdownRequested = true;
        // Wakes a waiting poll; if the queue is full the offer fails, and the loop still sees the
        // flag after its next packet or timeout.
        queue.offer(InternalClosePacket.INSTANCE);
        // start() must have run first, otherwise shutdownFinished never turns true and this wait
        // does not end.
        while (!shutdownFinished) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                // ignore and wait again
            }
        }
        logger.info("TCP-AP receiver terminated, AP-ID: %d.", getApId());
    }

    public void start() {
        Thread thread = new Thread(this);
        thread.setName("TCP AP Receiver - " + getApId());
        thread.start();
    }

    public int getApId() {
        return transmitter.getApId();
    }

    @Override
    public void accept(TCPPacket packet) {
        // offer does not block, so a full queue drops the packet and only logs it at debug level.
        if (!queue.offer(packet)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Could not put packet on queue for AP-ID = %d.", getApId());
            }
        }
    }
}
