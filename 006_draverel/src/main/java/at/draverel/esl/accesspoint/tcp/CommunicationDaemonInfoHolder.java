package at.draverel.esl.accesspoint.tcp;

import at.draverel.Pair;
import at.draverel.esl.accesspoint.DaemonInfoProvider;

/**
 * Software version and device type of the communication daemon from its last introduction.
 */
public class CommunicationDaemonInfoHolder implements DaemonInfoProvider {

    private volatile Pair<String, String> data = new Pair<>("", "");

    public void setData(String swVersion, String deviceType) {
        data = new Pair<>(swVersion != null ? swVersion : "", deviceType != null ? deviceType : "");
    }

    @Override
    public Pair<String, String> getVersionAndDeviceType() {
        return data;
    }
}
