/*
 * Reads a list of configuration values from a label. As replies arrive, each value is stored under
 * "config-<id>". getResults returns a sorted copy taken under the same lock as the writes.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Reads configuration values of a label.
 */
public class GetConfigUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final List<LabelConfig> configs;

    private final Map<String, String> values = new TreeMap<>();

    public GetConfigUpdateTask(UUID taskId, Address address, TaskPriority priority, List<LabelConfig> configs) {
        super(taskId, address, priority);
        this.configs = configs;
    }

    public List<LabelConfig> getConfigs() {
        return configs;
    }

    public synchronized void setConfigValue(LabelConfig config, int value) {
        // A repeated config id overwrites the earlier value. TreeMap orders keys as strings, so
        // "config-10" comes before "config-2".
        values.put("config-" + config.getConfigId(), Integer.toString(value));
    }

    @Override
    public synchronized Map<String, String> getResults() {
        // Callers get a copy, so later writes do not change a map already returned.
        return new TreeMap<>(values);
    }
}
