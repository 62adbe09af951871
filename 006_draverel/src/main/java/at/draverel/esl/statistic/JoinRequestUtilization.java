/*
 * Feeds the number of join requests used per slot into the sliding average "join-requests".
 */
package at.draverel.esl.statistic;

public class JoinRequestUtilization extends SlidingUtilization {

    public JoinRequestUtilization() {
        super("join-requests");
    }

    public void countJoinRequests(int usedJoinRequests) {
        count(usedJoinRequests);
    }
}
