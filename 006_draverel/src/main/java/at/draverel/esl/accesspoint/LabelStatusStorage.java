/*
 * Holds the status of each label in a concurrent map keyed by address. Every mutator goes through
 * change, which runs its transition inside ConcurrentHashMap.compute. Transitions on the same
 * label therefore run one at a time and none is lost. A label not seen before is first created
 * with this access point's id. processPing and markKeyUnset return the wakeup statistic of the
 * resulting status.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.type.WakeupStatistic;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.RxMetrics;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.UnaryOperator;

import org.joda.time.DateTime;

/**
 * The status of every label this access point has dealt with. Each change replaces the label's
 * immutable {@link LabelStatusInfo} atomically.
 */
public class LabelStatusStorage {

    /**
     * Stamped into every LabelStatusInfo this storage creates.
     */
    private final int accessPointId;

    private final ConcurrentMap<Address, LabelStatusInfo> labelStatusInfos = new ConcurrentHashMap<>();

    public LabelStatusStorage(int accessPointId) {
        this.accessPointId = accessPointId;
    }

    public LabelStatusInfo getOrCreateLabelStatusInfo(Address labelAddress) {
        // Returns an existing entry unchanged; a new one is only created and stored when the
        // address is absent.
        return labelStatusInfos.computeIfAbsent(labelAddress, address -> new LabelStatusInfo(address, accessPointId));
    }

    private LabelStatusInfo change(Address labelAddress, UnaryOperator<LabelStatusInfo> transition) {
        // Creation and transition happen in one atomic step. The transition runs under the map's
        // lock for that key and must not touch this map itself.
        return labelStatusInfos.compute(labelAddress,
                (address, info) -> transition.apply(info != null ? info : new LabelStatusInfo(address, accessPointId)));
    }

    public WakeupStatistic processPing(Address labelAddress, Ping ping, RxMetrics rxMetrics) {
        // The statistic comes from the status this call stored, so it reflects this ping even if
        // other changes follow at once.
        return change(labelAddress, info -> info.processPing(ping, rxMetrics)).getWakeupStatistic();
    }

    public WakeupStatistic markKeyUnset(Address labelAddress, boolean keyUnset) {
        return change(labelAddress, info -> info.markKeyUnset(keyUnset)).getWakeupStatistic();
    }

    public void joinRequested(Address labelAddress, DateTime now) {
        change(labelAddress, info -> info.joinRequested(now));
    }

    public void joinCommitted(Address labelAddress, DateTime now) {
        change(labelAddress, info -> info.joinCommitted(now));
    }

    public void joinFailed(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::joinFailed);
    }

    public void eventReceived(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::eventReceived);
    }

    public void eventCommitted(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::eventCommitted);
    }

    public void eventFailed(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::eventFailed);
    }

    public void setKeyScheduled(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::setKeyScheduled);
    }

    public void setKeyCommitted(Address labelAddress, DateTime now) {
        // The caller's time is passed in, so the status is stamped with the caller's clock rather
        // than one read here.
        change(labelAddress, info -> info.setKeyCommitted(now));
    }

    public void setKeyFailed(Address labelAddress, DateTime now) {
        change(labelAddress, info -> info.setKeyFailed(now));
    }

    public void pingRequestScheduled(Address labelAddress, DateTime now) {
        change(labelAddress, info -> info.pingRequestScheduled(now));
    }

    public void pingFailed(Address labelAddress) {
        change(labelAddress, LabelStatusInfo::pingFailed);
    }
}
