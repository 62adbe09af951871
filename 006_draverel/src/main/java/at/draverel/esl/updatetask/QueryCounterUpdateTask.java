/*
 * Reads the listed counters of a label. Each value arrives through setCounterValue under the key
 * "counter-<id>". getResults returns a sorted copy taken under the same lock.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Reads up to two counters of a label.
 */
public class QueryCounterUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final List<LabelCounter> counters;

    private final Map<String, String> values = new TreeMap<>();

    public QueryCounterUpdateTask(UUID taskId, Address address, TaskPriority priority, List<LabelCounter> counters) {
        super(taskId, address, priority);
        this.counters = counters;
    }

    public List<LabelCounter> getCounters() {
        return counters;
    }

    public synchronized void setCounterValue(LabelCounter counter, int value) {
        // A repeated counter id overwrites the earlier value. Keys sort as strings, so
        // "counter-10" comes before "counter-2".
        values.put("counter-" + counter.getCounterId(), Integer.toString(value));
    }

    @Override
    public synchronized Map<String, String> getResults() {
        return new TreeMap<>(values);
    }
}
