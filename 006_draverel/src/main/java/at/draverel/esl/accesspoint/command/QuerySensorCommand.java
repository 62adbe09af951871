package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.LabelSensor;
import at.draverel.esl.updatetask.QuerySensorUpdateTask;

import java.io.IOException;
import java.util.List;

/**
 * Implementation for the query sensor command.
 */
public class QuerySensorCommand extends CommittedCommand<QuerySensorUpdateTask> {

    public static final int COMMAND_ID = 4;

    // Sensor id for no sensor
    public static final int NO_SENSOR_ID = 0x0F;

    public QuerySensorCommand(final QuerySensorUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    /*
     * Query sensor command has two bytes command data (Sensor IDs):
     * 1 byte unconditional follows (Sensor 1 ID)
     * 1 byte optional follows (Sensor 2 ID)
     * @see CommittedCommand#writeCommandData(FrameOutputStream)
     */
    @Override
    protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
        QuerySensorUpdateTask updateTask = getUpdateTask();
        // Only the first two sensors are encoded and any further entries are ignored. An empty
        // list sends 0x0F in both bytes.
        List<LabelSensor> sensors = updateTask.getSensors();

        // First byte: Sensor 1 ID or 0x0F if unused
        int sensor1Id = sensors.size() >= 1 ? sensors.get(0).getSensorId() : NO_SENSOR_ID;
        serialStream.writeByte(sensor1Id);

        // Second byte: Sensor 2 ID or 0x0F if unused
        int sensor2Id = sensors.size() >= 2 ? sensors.get(1).getSensorId() : NO_SENSOR_ID;
        serialStream.writeByte(sensor2Id);
    }

    /*
     * Reply of query sensor command has four bytes reply data:
     * 2 byte sensor 1 value (optional follows)
     * 2 byte sensor 2 value (optional follows)
     */
    @Override
    protected void readReply(final FrameInputStream serialStream) throws IOException {
        QuerySensorUpdateTask updateTask = getUpdateTask();
        List<LabelSensor> sensors = updateTask.getSensors();

        // Both words are always read so that all four reply bytes are consumed, even with fewer
        // than two sensors. A value without a sensor is discarded.
        int sensor1Value = serialStream.readWord();
        int sensor2Value = serialStream.readWord();

        // Values are matched to sensors by list position, in the order the ids were sent.
        if (sensors.size() >= 1) updateTask.setSensorValue(sensors.get(0), sensor1Value);
        if (sensors.size() >= 2) updateTask.setSensorValue(sensors.get(1), sensor2Value);
    }

}
