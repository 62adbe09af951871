package at.draverel.esl.wireless;

import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.type.LabelErrors;
import at.draverel.toolkit.Version;

/**
 * The state a label reports in its four reply bytes: firmware version, sync quality, status flags
 * and error flags.
 */
public class Ping {

    private static final int POWER_STATUS_MASK = 0x03;
    private static final int KEYS_NOT_PROGRAMMED = 0x04;
    private static final int CAN_RECEIVE_KEY = 0x08;

    private final Version firmwareVersion;
    private final SyncQuality syncQuality;
    private final int statusFlags;
    private final LabelErrors labelErrors;

    private Ping(Version firmwareVersion, SyncQuality syncQuality, int statusFlags, LabelErrors labelErrors) {
        this.firmwareVersion = firmwareVersion;
        this.syncQuality = syncQuality;
        this.statusFlags = statusFlags;
        this.labelErrors = labelErrors;
    }

    /**
     * The sync quality byte counts from 0 (excellent) to 3 (poor); other values are unknown. Bits
     * 0..1 of the status flags give the power status in the order of {@link PowerStatus}.
     */
    public static Ping loadPing(int firmwareVersionByte, int syncQuality, int statusFlags, int errorFlags) {
        SyncQuality quality = syncQuality >= 0 && syncQuality < SyncQuality.UNKNOWN.ordinal() ? SyncQuality.values()[syncQuality]
                : SyncQuality.UNKNOWN;
        return new Ping(Version.fromByte(firmwareVersionByte), quality, statusFlags, new LabelErrors(errorFlags));
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public SyncQuality getSyncQuality() {
        return syncQuality;
    }

    public PowerStatus getPowerStatus() {
        return PowerStatus.values()[statusFlags & POWER_STATUS_MASK];
    }

    public boolean areKeysNotProgrammed() {
        return (statusFlags & KEYS_NOT_PROGRAMMED) != 0;
    }

    public boolean canReceiveKey() {
        return (statusFlags & CAN_RECEIVE_KEY) != 0;
    }

    public LabelErrors getLabelErrors() {
        return labelErrors;
    }

    @Override
    public String toString() {
        return String.format("fw=%s, sync=%s, power=%s, errors=%s", firmwareVersion, syncQuality, getPowerStatus(), labelErrors);
    }
}
