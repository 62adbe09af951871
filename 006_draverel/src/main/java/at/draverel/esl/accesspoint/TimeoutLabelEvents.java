/*
 * Each run passes the current time and the 60-minute validity to the data listener, which decides
 * which events to drop.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ESLProcessingTask;

import org.joda.time.DateTime;

/**
 * Drops label events older than an hour.
 */
public class TimeoutLabelEvents implements ESLProcessingTask {

    public static final int LABEL_EVENT_VALID_TIME_IN_MINUTES = 60;

    private final AccessPointDataListener dataListener;

    public TimeoutLabelEvents(AccessPointDataListener dataListener) {
        this.dataListener = dataListener;
    }

    @Override
    public void run() throws Exception {
        dataListener.timeoutLabelEvents(DateTime.now(), LABEL_EVENT_VALID_TIME_IN_MINUTES);
    }
}
