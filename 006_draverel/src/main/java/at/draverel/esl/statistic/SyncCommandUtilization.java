/*
 * Feeds the number of sync commands used per slot into the sliding average "sync-commands".
 */
package at.draverel.esl.statistic;

public class SyncCommandUtilization extends SlidingUtilization {

    public SyncCommandUtilization() {
        super("sync-commands");
    }

    public void countCommands(int usedCommands) {
        count(usedCommands);
    }
}
