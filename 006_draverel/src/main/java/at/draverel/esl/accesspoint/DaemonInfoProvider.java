package at.draverel.esl.accesspoint;

import at.draverel.Pair;

public interface DaemonInfoProvider {

    /**
     * Software version and device type the communication daemon reported; empty texts before it
     * did.
     */
    Pair<String, String> getVersionAndDeviceType();
}
