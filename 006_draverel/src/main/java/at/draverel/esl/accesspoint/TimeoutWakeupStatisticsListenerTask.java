/*
 * Each run hands the current time to the wakeup statistics listener so it can time out its wakeup
 * statistics as of that moment.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ESLProcessingTask;

import org.joda.time.DateTime;

public class TimeoutWakeupStatisticsListenerTask implements ESLProcessingTask {

    private final AccessPointWakeupStatisticsListenerIF listener;

    public TimeoutWakeupStatisticsListenerTask(AccessPointWakeupStatisticsListenerIF listener) {
        this.listener = listener;
    }

    @Override
    public void run() throws Exception {
        listener.timeoutWakeupStatistics(DateTime.now());
    }
}
