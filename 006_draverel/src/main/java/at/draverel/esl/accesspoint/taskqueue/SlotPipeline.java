package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.accesspoint.command.SyncPacket;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Sync packets prepared for the coming slots, in slot order, waiting to be sent to the radio.
 */
public class SlotPipeline {

    private final BlockingQueue<SyncPacket> syncPackets;

    public SlotPipeline(int capacity) {
        syncPackets = new ArrayBlockingQueue<>(capacity);
    }

    /**
     * Waits while the pipeline is full.
     */
    public void put(SyncPacket syncPacket) throws InterruptedException {
        syncPackets.put(syncPacket);
    }

    /**
     * The next prepared packet, null when none is ready.
     */
    public SyncPacket poll() {
        return syncPackets.poll();
    }

    public void clear() {
        syncPackets.clear();
    }
}
