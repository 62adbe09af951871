package at.draverel.esl.accesspoint;

import at.draverel.toolkit.log.ESLLogger;

/**
 * Keeps the preparation of sync packets a few slots ahead of the radio. The radio's slot replies
 * are the clock: each replied slot lets one more slot be prepared. When the replies show that
 * preparation fell behind the radio, it jumps ahead to the slot after the replied one.
 */
public class SoftSynchronizer {

    private static final ESLLogger logger = ESLLogger.getLogger(SoftSynchronizer.class);

    /**
     * How many slots are prepared ahead of the last replied slot.
     */
    public static final int PIPELINE_DEPTH = 12;

    private final int accessPointId;

    private SlotId nextSlot;

    private int credits;

    public SoftSynchronizer(int accessPointId) {
        this.accessPointId = accessPointId;
    }

    public synchronized void restart(SlotId initialSlot) {
        nextSlot = initialSlot;
        credits = PIPELINE_DEPTH;
        notifyAll();
    }

    public synchronized void stop() {
        nextSlot = null;
        credits = 0;
        notifyAll();
    }

    /**
     * Called for each slot the radio replied to.
     */
    public synchronized void slotReplied(SlotId repliedSlot) {
        if (nextSlot == null) {
            return;
        }
        int ahead = Math.floorMod(nextSlot.getId() - repliedSlot.getId(), SlotId.SLOT_COUNT);
        if (ahead == 0 || ahead > SlotId.SLOT_COUNT / 2) {
            logger.warn("AP %d: sync preparation fell behind the radio at slot %s, resuming after it", accessPointId, repliedSlot);
            nextSlot = repliedSlot.next();
            credits = PIPELINE_DEPTH;
        } else {
            credits = Math.min(credits + 1, PIPELINE_DEPTH);
        }
        notifyAll();
    }

    /**
     * Waits until a slot may be prepared and returns it.
     */
    public synchronized SlotId awaitSlotToPrepare() throws InterruptedException {
        while (nextSlot == null || credits <= 0) {
            wait();
        }
        credits--;
        SlotId slotId = nextSlot;
        nextSlot = nextSlot.next();
        return slotId;
    }
}
