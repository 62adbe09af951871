/*
 * Callback interface for received wakeup statistics and received join requests.
 */
package at.draverel.esl.core;

import at.draverel.esl.type.WakeupStatistic;

public interface WakeupListener {

    void receivedWakeup(WakeupStatistic wakeupStatistic);

    void receivedJoinRequest(JoinRequest joinRequest);
}
