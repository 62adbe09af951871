/*
 * A command task that maps configuration ids to the values to write. The serializer fills the map
 * in input order, and getConfigs keeps that order, so the first config written is the one the
 * command carries.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sets configuration values of a label; the command carries the first one.
 */
public class SetConfigUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final Map<LabelConfig, Integer> configValues;

    public SetConfigUpdateTask(UUID taskId, Address address, TaskPriority priority, Map<LabelConfig, Integer> configValues) {
        super(taskId, address, priority);
        this.configValues = configValues;
    }

    /**
     * Returns a fresh list on each call, so changes to it leave the map unchanged.
     */
    public List<LabelConfig> getConfigs() {
        return new ArrayList<>(configValues.keySet());
    }

    /**
     * Unboxes the stored Integer, so a config that is not a key of the map throws
     * NullPointerException.
     */
    public int getConfigValue(LabelConfig config) {
        return configValues.get(config);
    }
}
