package at.draverel.esl.core;

/**
 * What sending an update task took: the time from its first transmission to its end, the slots it
 * used and the data packets sent.
 */
public class TransmissionStatistic {

    private final int timeInSeconds;
    private final int slots;
    private final int packets;

    public TransmissionStatistic(int timeInSeconds, int slots, int packets) {
        this.timeInSeconds = timeInSeconds;
        this.slots = slots;
        this.packets = packets;
    }

    public static TransmissionStatistic timeOnly(int timeInSeconds) {
        return new TransmissionStatistic(timeInSeconds, 0, 0);
    }

    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    public int getSlots() {
        return slots;
    }

    public int getPackets() {
        return packets;
    }

    @Override
    public String toString() {
        return String.format("time=%ds, slots=%d, packets=%d", timeInSeconds, slots, packets);
    }
}
