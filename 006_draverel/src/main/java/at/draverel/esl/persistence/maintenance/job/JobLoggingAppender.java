/*
 * Log4j appender that holds the most recent 100 events in memory. append and getLoggingEvents both
 * lock the appender, so the copy a reader gets is never taken while the deque is changing.
 */
package at.draverel.esl.persistence.maintenance.job;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Keeps the latest log events of the jobs for the scheduler web service.
 */
public class JobLoggingAppender extends AppenderSkeleton {

    private static final int MAX_EVENTS = 100;

    private final Deque<LoggingEvent> events = new ArrayDeque<LoggingEvent>();

    @Override
    protected synchronized void append(LoggingEvent event) {
        // At the cap the oldest event is dropped before the new one is added, so the deque never
        // grows past MAX_EVENTS; the 101st event evicts the 1st.
        if (events.size() == MAX_EVENTS) {
            events.removeFirst();
        }
        events.addLast(event);
    }

    public synchronized List<LoggingEvent> getLoggingEvents() {
        return new ArrayList<LoggingEvent>(events);
    }

    @Override
    public void close() {
    }

    @Override
    public boolean requiresLayout() {
        return false;
    }
}
