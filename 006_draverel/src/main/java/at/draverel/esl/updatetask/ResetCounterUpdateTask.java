/*
 * A command task that carries the list of counters to reset; the XML serializer builds this list
 * from the comma-separated counters attribute.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.List;
import java.util.UUID;

/**
 * Resets up to two counters of a label.
 */
public class ResetCounterUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    /**
     * Holds the caller's list itself, so later changes to that list also show through getCounters.
     */
    private final List<LabelCounter> counters;

    public ResetCounterUpdateTask(UUID taskId, Address address, TaskPriority priority, List<LabelCounter> counters) {
        super(taskId, address, priority);
        this.counters = counters;
    }

    public List<LabelCounter> getCounters() {
        return counters;
    }
}
