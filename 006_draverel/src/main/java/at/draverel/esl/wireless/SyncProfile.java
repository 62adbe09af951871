package at.draverel.esl.wireless;

/**
 * The sync scheme the access point runs; its id travels in every sync frame.
 */
public enum SyncProfile {

    RETAIL_DEFAULT(0, WakeupProfile.EVERY_64_SLOTS);

    private final int id;

    private final WakeupProfile wakeupProfile;

    private SyncProfile(int id, WakeupProfile wakeupProfile) {
        this.id = id;
        this.wakeupProfile = wakeupProfile;
    }

    public int getId() {
        return id;
    }

    public WakeupProfile getWakeupProfile() {
        return wakeupProfile;
    }
}
