package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.LabelCounter;
import at.draverel.esl.updatetask.ResetAllCountersUpdateTask;
import at.draverel.esl.updatetask.ResetCounterUpdateTask;

import java.io.IOException;
import java.util.List;

/**
 * Implementation for the reset counter command.
 */
public class ResetCounterCommand extends CommittedCommand<ExternalUpdateTask> {

    public static final int COMMAND_ID = 7;

    // Counter ids
    public static final int ALL_COUNTERS = 0xFF;
    /**
     * Same value as QueryCounterCommand.NO_COUNTER_ID, but kept private here.
     */
    private static final int NO_COUNTER_ID = 0xFE;

    /**
     * Only these two task types are accepted, and each matches one branch of writeCommandData.
     */
    public ResetCounterCommand(final ResetAllCountersUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    public ResetCounterCommand(final ResetCounterUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    /*
     * Reset counter command has two bytes command data (Counter IDs):
     * 1 byte unconditional follows (Counter 1 or 0xFF to reset all)
     * 1 byte optional follows (Counter 2 ID)
     * @see CommittedCommand#writeCommandData(at.draverel.esl.accesspoint.serial.FrameOutputStream)
     */
    @Override
    protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
        ExternalUpdateTask updateTask = getUpdateTask();
        if (updateTask instanceof ResetAllCountersUpdateTask) {
            // Counter 1 is 0xFF for reset all counters command
            serialStream.writeByte(ALL_COUNTERS);
            // When resetting all counters, the second slot is zero rather than NO_COUNTER_ID.
            serialStream.writeByte(0x00);
        } else if (updateTask instanceof ResetCounterUpdateTask) {
            ResetCounterUpdateTask resestCounterUpdateTask = (ResetCounterUpdateTask) updateTask;
            // Only the first two counters are encoded. An empty list writes 0xFE twice, and extra
            // entries are ignored.
            List<LabelCounter> counters = resestCounterUpdateTask.getCounters();

            // First byte: Counter 1 Id or 0xFE if unused
            int counter1Id = counters.size() >= 1 ? counters.get(0).getCounterId() : NO_COUNTER_ID;
            serialStream.writeByte(counter1Id);

            // Second byte: Counter 2 Id or 0xFE if unused
            int counter2Id = counters.size() >= 2 ? counters.get(1).getCounterId() : NO_COUNTER_ID;
            serialStream.writeByte(counter2Id);
        } else {
            super.writeCommandData(serialStream);
            throw new IllegalStateException("UpdateTask must be of instance ResetAllCountersUpdateTask or ResetCountersUpdateTask");
        }
    }
}
