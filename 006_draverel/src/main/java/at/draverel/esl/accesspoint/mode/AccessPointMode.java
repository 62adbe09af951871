package at.draverel.esl.accesspoint.mode;

/**
 * Where an access point's web service runs (on the access point itself or on a server for a thin
 * access point) and whether the access point is thin, and over which protocol.
 */
public final class AccessPointMode {

    private final boolean onAccessPoint;
    private final boolean thin;
    private final AccessPointThinMode thinMode;

    private AccessPointMode(boolean onAccessPoint, boolean thin, AccessPointThinMode thinMode) {
        this.onAccessPoint = onAccessPoint;
        this.thin = thin;
        this.thinMode = thinMode;
    }

    public static AccessPointMode createOnAccessPoint(boolean thin, AccessPointThinMode thinMode) {
        return new AccessPointMode(true, thin, thinMode);
    }

    public static AccessPointMode createOnServer(boolean thin, AccessPointThinMode thinMode) {
        return new AccessPointMode(false, thin, thinMode);
    }

    public boolean isOnAccessPoint() {
        return onAccessPoint;
    }

    public boolean isThin() {
        return thin;
    }

    public AccessPointThinMode getThinMode() {
        return thinMode;
    }
}
