/*
 * Each run asks the access point to time out its roaming table as of the current time.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ESLProcessingTask;

import org.joda.time.DateTime;

public class TimeoutRoamingTableTask implements ESLProcessingTask {

    private final AccessPoint accessPoint;

    public TimeoutRoamingTableTask(AccessPoint accessPoint) {
        this.accessPoint = accessPoint;
    }

    @Override
    public void run() throws Exception {
        accessPoint.timeoutRoamingTable(DateTime.now());
    }
}
