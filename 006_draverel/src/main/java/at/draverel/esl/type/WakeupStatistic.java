/*
 * Holds what one access point last heard from one label: its last ping, reception metrics, reply
 * time and whether its key is unset. The two changing methods return a new instance, so a holder
 * replaces its reference instead of mutating shared state. The ping-based checks answer false
 * until a first ping has been processed.
 */
package at.draverel.esl.type;

import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.RxMetrics;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

/**
 * What an access point last heard from a label. Immutable: every change gives a new instance. A
 * label's key counts as unset until a set-key commits.
 */
public class WakeupStatistic {

    private final Address address;
    private final int accessPointId;
    private final Ping ping;
    private final RxMetrics rxMetrics;
    private final DateTime lastPingReplyTime;
    private final boolean keyUnset;

    public WakeupStatistic(Address address, int accessPointId) {
        // A new statistic has no ping, metrics or reply time, and its key counts as unset.
        this(address, accessPointId, null, null, null, true);
    }

    private WakeupStatistic(Address address, int accessPointId, Ping ping, RxMetrics rxMetrics, DateTime lastPingReplyTime, boolean keyUnset) {
        this.address = address;
        this.accessPointId = accessPointId;
        this.ping = ping;
        this.rxMetrics = rxMetrics;
        this.lastPingReplyTime = lastPingReplyTime;
        this.keyUnset = keyUnset;
    }

    public WakeupStatistic processPing(Ping ping, RxMetrics rxMetrics) {
        // The reply time is stamped with the current time, and the key flag carries over
        // unchanged.
        return new WakeupStatistic(address, accessPointId, ping, rxMetrics, DateTime.now(), keyUnset);
    }

    /**
     * Everything except the key flag is copied, including the previous reply time.
     */
    public WakeupStatistic markKeyUnset(boolean keyUnset) {
        return new WakeupStatistic(address, accessPointId, ping, rxMetrics, lastPingReplyTime, keyUnset);
    }

    public Address getAddress() {
        return address;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    /**
     * The last ping, null before the first reply.
     */
    public Ping getPing() {
        return ping;
    }

    public RxMetrics getRxMetrics() {
        return rxMetrics;
    }

    public DateTime getLastPingReplyTime() {
        return lastPingReplyTime;
    }

    public boolean isKeyUnset() {
        return keyUnset;
    }

    public boolean areKeysNotProgrammed() {
        // This is false before the first ping, so a label never heard from does not report missing
        // keys.
        return ping != null && ping.areKeysNotProgrammed();
    }

    public boolean canReceiveKey() {
        // This is also false before the first ping.
        return ping != null && ping.canReceiveKey();
    }

    public Minutes getMinutesSinceLastPingReply(DateTime now) {
        // A label that never replied gets Minutes.MAX_VALUE, so it exceeds any age threshold.
        return lastPingReplyTime != null ? Minutes.minutesBetween(lastPingReplyTime, now) : Minutes.MAX_VALUE;
    }
}
