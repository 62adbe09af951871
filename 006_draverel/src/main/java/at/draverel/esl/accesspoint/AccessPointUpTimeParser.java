package at.draverel.esl.accesspoint;

import java.lang.management.ManagementFactory;

import org.joda.time.DateTime;

/**
 * Start and current time of the running service, the start taken from the JVM.
 */
public class AccessPointUpTimeParser {

    private final DateTime startUpTime = new DateTime(ManagementFactory.getRuntimeMXBean().getStartTime());

    public DateTime getStartUpTime() {
        return startUpTime;
    }

    public DateTime getCurrentUpTime() {
        return DateTime.now();
    }
}
