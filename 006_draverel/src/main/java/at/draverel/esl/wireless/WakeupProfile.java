package at.draverel.esl.wireless;

/**
 * How often labels wake up to listen for the sync: every {@code periodInSlots} slots, counted from
 * their own slot.
 */
public enum WakeupProfile {

    EVERY_64_SLOTS(64);

    private final int periodInSlots;

    private WakeupProfile(int periodInSlots) {
        this.periodInSlots = periodInSlots;
    }

    public boolean isAwake(Address labelAddress, int slotId) {
        return Math.floorMod(slotId - labelAddress.getSlot(), periodInSlots) == 0;
    }
}
