/*
 * Averages the last 1024 counted values. count overwrites the oldest ring slot and adjusts a
 * running sum, and getUtilization divides that sum by the number of filled slots.
 */
package at.draverel.esl.statistic;

/**
 * Keeps the counts of the last slots in a ring and reports their average.
 */
public abstract class SlidingUtilization implements UtilizationSource {

    private static final int WINDOW = 1024;

    private final String name;

    private final int[] counts = new int[WINDOW];

    private int next;

    private int filled;

    private long sum;

    SlidingUtilization(String name) {
        this.name = name;
    }

    protected synchronized void count(int value) {
        // Before the ring wraps, the overwritten slot holds 0, so the sum stays the ring total.
        sum += value - counts[next];
        counts[next] = value;
        next = (next + 1) % WINDOW;
        filled = Math.min(filled + 1, WINDOW);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public synchronized double getUtilization() {
        // Before 1024 counts the divisor is the number counted so far. For example, counts 2, 0
        // and 1 give 1.0.
        return filled == 0 ? 0.0d : (double) sum / filled;
    }
}
