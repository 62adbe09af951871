/*
 * Feeds the number of events used per slot into the sliding average named "events".
 */
package at.draverel.esl.statistic;

public class EventUtilization extends SlidingUtilization {

    public EventUtilization() {
        super("events");
    }

    public void countEvents(int usedEvents) {
        count(usedEvents);
    }
}
