package at.draverel.esl.core.accesspoint;

/**
 * The device type follows from the range the access point id lies in: ids from 0x800000 on are
 * simulated access points, ids from 0x400000 on thin access points of the LANCOM type, all lower
 * ids AP-2010 devices.
 */
public final class AccessPointTypeMapping {

    private static final int LANCOM_FIRST_ID = 0x400000;
    private static final int SIMULATED_FIRST_ID = 0x800000;

    private AccessPointTypeMapping() {
    }

    public static AccessPointType getType(int accessPointId) {
        if (accessPointId >= SIMULATED_FIRST_ID) {
            return AccessPointType.SIMULATED;
        }
        if (accessPointId >= LANCOM_FIRST_ID) {
            return AccessPointType.LANCOM;
        }
        return AccessPointType.AP_2010;
    }
}
