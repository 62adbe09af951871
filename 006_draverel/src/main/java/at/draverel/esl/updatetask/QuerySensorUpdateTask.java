/*
 * Reads the listed sensors of a label. Each value arrives through setSensorValue under the key
 * "sensor-<id>". getResults returns a sorted copy taken under the same lock.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Reads up to two sensors of a label.
 */
public class QuerySensorUpdateTask extends ExternalUpdateTask implements CommandUpdateTask {

    private final List<LabelSensor> sensors;

    private final Map<String, String> values = new TreeMap<>();

    public QuerySensorUpdateTask(UUID taskId, Address address, TaskPriority priority, List<LabelSensor> sensors) {
        super(taskId, address, priority);
        this.sensors = sensors;
    }

    public List<LabelSensor> getSensors() {
        return sensors;
    }

    public synchronized void setSensorValue(LabelSensor sensor, int value) {
        // A repeated sensor id overwrites the earlier value. Keys sort as strings, so "sensor-10"
        // comes before "sensor-2".
        values.put("sensor-" + sensor.getSensorId(), Integer.toString(value));
    }

    @Override
    public synchronized Map<String, String> getResults() {
        return new TreeMap<>(values);
    }
}
