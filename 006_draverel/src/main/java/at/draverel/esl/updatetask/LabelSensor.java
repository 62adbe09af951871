/*
 * Identifies a label sensor by its id for QuerySensorUpdateTask and its result keys.
 */
package at.draverel.esl.updatetask;

public class LabelSensor {

    private final int sensorId;

    public LabelSensor(int sensorId) {
        this.sensorId = sensorId;
    }

    public int getSensorId() {
        return sensorId;
    }
}
