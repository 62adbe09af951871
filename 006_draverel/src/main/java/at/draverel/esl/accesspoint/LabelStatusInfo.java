/*
 * Immutable record of one label's status at an access point: its wakeup statistic, its feature
 * set, four pending flags, and the times of the last ping request, join request, key set and join
 * commit. Each transition method returns a new instance that changes only the fields of that step
 * and copies the rest, so callers must keep the returned object because the receiver is not
 * changed. Ping, join, event and key exchanges each have a start that sets a pending flag and
 * commit or fail methods that clear it. The minutes-since queries report Minutes.MAX_VALUE when
 * the matching time was never set.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.type.WakeupStatistic;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.RxMetrics;
import at.draverel.toolkit.log.ESLLogger;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class LabelStatusInfo {

	static ESLLogger logger = ESLLogger.getLogger(LabelStatusInfo.class);

	private final Address labelAddress;
	private final WakeupStatistic wakeupStatistic;
	private final LabelFeatures labelFeatures;
	private final boolean pingPending;
	private final boolean joinPending;
	private final boolean eventConfirmPending;
	private final boolean setKeyPending;
	private final DateTime lastPingRequestTime;
	private final DateTime lastJoinRequestTime;
	private final DateTime lastSetKeyTime;
	private final DateTime lastJoinCommitTime;

	/**
	 * Fresh state for a newly seen label: basic features until a ping reports firmware, nothing
	 * pending, and no times recorded.
	 */
	public LabelStatusInfo(Address lableAddress, int accessPointId) {
		this(lableAddress, new WakeupStatistic(lableAddress, accessPointId),
				LabelFeatures.BASIC_PROTOCOL, false, false, false, false, null,
				null, null, null);
	}

	public LabelStatusInfo(Address labelAddress, WakeupStatistic wakeupStatistic,
			LabelFeatures labelFeatures, boolean pingPending,
			boolean joinPending, boolean eventConfirmPending,
			boolean setKeyPending, DateTime lastPingRequestTime,
			DateTime lastJoinRequestTime, DateTime lastSetKeyTime,
			DateTime lastJoinCommitTime) {
		super();
		this.labelAddress = labelAddress;
		this.wakeupStatistic = wakeupStatistic;
		this.labelFeatures = labelFeatures;
		this.pingPending = pingPending;
		this.joinPending = joinPending;
		this.eventConfirmPending = eventConfirmPending;
		this.setKeyPending = setKeyPending;
		this.lastPingRequestTime = lastPingRequestTime;
		this.lastJoinRequestTime = lastJoinRequestTime;
		this.lastSetKeyTime = lastSetKeyTime;
		this.lastJoinCommitTime = lastJoinCommitTime;
	}

	/**
	 * Sets pingPending and records the request time; processPing or pingFailed clears the flag
	 * again.
	 */
	public LabelStatusInfo pingRequestScheduled(DateTime pingRequestTime) {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, true, this.joinPending,
				this.eventConfirmPending, this.setKeyPending, pingRequestTime,
				this.lastJoinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	/**
	 * Replaces both the statistic and the feature set from the ping's firmware version, and clears
	 * pingPending. The join, event and key state carry over unchanged.
	 */
	public LabelStatusInfo processPing(Ping ping, RxMetrics rxMetrics) {
		WakeupStatistic newWakeupStatistic = wakeupStatistic.processPing(ping,
				rxMetrics);
		LabelFeatures newLabelFeatures = LabelFeatures.forFirmwareVersion(ping
				.getFirmwareVersion());
		// Identity comparison suffices because forFirmwareVersion only returns the shared
		// LabelFeatures constants. The message is logged on any change of feature set.
		if (logger.isDebugEnabled() && (labelFeatures != newLabelFeatures)) {
			logger.debug(
					"Setting non-basic label features for label %s: %s",
					labelAddress, newLabelFeatures);
		}
		return new LabelStatusInfo(this.labelAddress, newWakeupStatistic,
				newLabelFeatures, false, this.joinPending,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, this.lastJoinRequestTime,
				this.lastSetKeyTime, this.lastJoinCommitTime);
	}

	public LabelStatusInfo joinRequested(DateTime joinRequestTime) {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, true,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, joinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	/**
	 * Clears joinPending and records the commit time, leaving lastJoinRequestTime as it was.
	 */
	public LabelStatusInfo joinCommitted(DateTime joinCommitTime) {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, false,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, this.lastJoinRequestTime,
				this.lastSetKeyTime, joinCommitTime);
	}

	public LabelStatusInfo pingFailed() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, false, this.joinPending,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, this.lastJoinRequestTime,
				this.lastSetKeyTime, this.lastJoinCommitTime);
	}

	/**
	 * Clears joinPending without touching any time, so getMinutesSinceLastJoinRequest still counts
	 * from the failed request.
	 */
	public LabelStatusInfo joinFailed() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, false,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, this.lastJoinRequestTime,
				this.lastSetKeyTime, this.lastJoinCommitTime);
	}

	/**
	 * Marks that an event awaits confirmation; eventCommitted and eventFailed both clear the flag
	 * and record no time.
	 */
	public LabelStatusInfo eventReceived() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending, true,
				this.setKeyPending, this.lastPingRequestTime,
				this.lastJoinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	public LabelStatusInfo eventCommitted() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending, false,
				this.setKeyPending, this.lastPingRequestTime,
				this.lastJoinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	public LabelStatusInfo eventFailed() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending, false,
				this.setKeyPending, this.lastPingRequestTime,
				this.lastJoinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	/**
	 * Sets setKeyPending without recording a time; only setKeyCommitted or setKeyFailed write
	 * lastSetKeyTime.
	 */
	public LabelStatusInfo setKeyScheduled() {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending,
				this.eventConfirmPending, true, this.lastPingRequestTime,
				this.lastJoinRequestTime, this.lastSetKeyTime,
				this.lastJoinCommitTime);
	}

	public LabelStatusInfo setKeyCommitted(DateTime setKeyCommitTime) {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending,
				this.eventConfirmPending, false, this.lastPingRequestTime,
				this.lastJoinRequestTime, setKeyCommitTime,
				this.lastJoinCommitTime);
	}

	/**
	 * Stores the failure time in the same field as a commit, so getMinutesSinceLastSetKey counts
	 * from the last outcome, success or failure.
	 */
	public LabelStatusInfo setKeyFailed(DateTime setKeyFailTime) {
		return new LabelStatusInfo(this.labelAddress, this.wakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending,
				this.eventConfirmPending, false, this.lastPingRequestTime,
				this.lastJoinRequestTime, setKeyFailTime,
				this.lastJoinCommitTime);
	}

	/**
	 * The key-unset state lives in the wakeup statistic, so only that object is replaced here.
	 */
	public LabelStatusInfo markKeyUnset(boolean keyUnset) {
		WakeupStatistic newWakeupStatistic = wakeupStatistic
				.markKeyUnset(keyUnset);
		return new LabelStatusInfo(this.labelAddress, newWakeupStatistic,
				this.labelFeatures, this.pingPending, this.joinPending,
				this.eventConfirmPending, this.setKeyPending,
				this.lastPingRequestTime, this.lastJoinRequestTime,
				this.lastSetKeyTime, this.lastJoinCommitTime);
	}

	public Address getLabelAddress() {
		return labelAddress;
	}

	public WakeupStatistic getWakeupStatistic() {
		return wakeupStatistic;
	}

	public LabelFeatures getLabelFeatures() {
		return labelFeatures;
	}

	public boolean isPingPending() {
		return pingPending;
	}

	public boolean isJoinPending() {
		return joinPending;
	}

	public boolean isEventConfirmPending() {
		return eventConfirmPending;
	}

	public boolean isSetKeyPending() {
		return setKeyPending;
	}

	/**
	 * True only when the firmware supports security and the statistic does not mark the key as
	 * unset. For example, a label on firmware 3.0.0 or newer whose key is unset gives false.
	 */
	public boolean useSecurity() {
		return labelFeatures.isSecuritySupported() && !wakeupStatistic.isKeyUnset();
	}

	public boolean isKeyUnset() {
		return wakeupStatistic.isKeyUnset();
	}

	/**
	 * A missing request time yields Minutes.MAX_VALUE, so any "at least N minutes" check treats a
	 * label never sent a ping request as overdue.
	 */
	public Minutes getMinutesSinceLastPingRequest(DateTime now) {
		return (lastPingRequestTime != null) ? Minutes.minutesBetween(
				lastPingRequestTime, now) : Minutes.MAX_VALUE;
	}

	public Minutes getMinutesSinceLastPingReply(DateTime now) {
		return wakeupStatistic.getMinutesSinceLastPingReply(now);
	}

	public Minutes getMinutesSinceLastJoinRequest(DateTime now) {
		return (lastJoinRequestTime != null) ? Minutes.minutesBetween(
				lastJoinRequestTime, now) : Minutes.MAX_VALUE;
	}

	public Minutes getMinutesSinceLastJoinCommit(DateTime now) {
		return (lastJoinCommitTime != null) ? Minutes.minutesBetween(
				lastJoinCommitTime, now) : Minutes.MAX_VALUE;
	}

	public Minutes getMinutesSinceLastSetKey(DateTime now) {
		return (lastSetKeyTime != null) ? Minutes.minutesBetween(
				lastSetKeyTime, now) : Minutes.MAX_VALUE;
	}
}
