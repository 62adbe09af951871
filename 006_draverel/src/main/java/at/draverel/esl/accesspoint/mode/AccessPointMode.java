package at.draverel.esl.accesspoint.mode;

/**
 * Where an access point's web service runs: on the access point itself or on a server for a thin
 * access point. Whether it is thin, and over which protocol, is given by its creators but read by
 * no one.
 */
public final class AccessPointMode {

    private final boolean onAccessPoint;

    private AccessPointMode(boolean onAccessPoint) {
        this.onAccessPoint = onAccessPoint;
    }

    public static AccessPointMode createOnAccessPoint(boolean thin, AccessPointThinMode thinMode) {
        return new AccessPointMode(true);
    }

    public static AccessPointMode createOnServer(boolean thin, AccessPointThinMode thinMode) {
        return new AccessPointMode(false);
    }

    public boolean isOnAccessPoint() {
        return onAccessPoint;
    }
}
