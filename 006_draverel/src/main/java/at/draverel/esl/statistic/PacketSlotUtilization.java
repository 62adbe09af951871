/*
 * Feeds the number of packet slots used into the sliding average "packet-slots".
 */
package at.draverel.esl.statistic;

public class PacketSlotUtilization extends SlidingUtilization {

    public PacketSlotUtilization() {
        super("packet-slots");
    }

    public void countPacketSlots(int usedPacketSlots) {
        count(usedPacketSlots);
    }
}
