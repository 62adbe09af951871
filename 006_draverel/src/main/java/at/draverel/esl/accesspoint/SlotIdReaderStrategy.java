package at.draverel.esl.accesspoint;

import at.draverel.toolkit.log.ESLLogger;

/**
 * Reads the slot ids the radio reports. Ids outside the slot cycle are wrapped into it and
 * logged.
 */
public class SlotIdReaderStrategy {

    private static final ESLLogger logger = ESLLogger.getLogger(SlotIdReaderStrategy.class);

    private final AccessPoint accessPoint;

    public SlotIdReaderStrategy(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    /**
     * The slot of the reply at the given index of a packet whose replies start at firstSlotId.
     */
    public SlotId readSlotId(int firstSlotId, int index) {
        int slotId = firstSlotId + index;
        if (slotId < 0 || slotId >= SlotId.SLOT_COUNT) {
            logger.warn("%sslot id %d out of range", accessPoint.getName(), slotId);
        }
        return new SlotId(Math.floorMod(slotId, SlotId.SLOT_COUNT));
    }
}
