package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.updatetask.LabelCounter;
import at.draverel.esl.updatetask.QueryCounterUpdateTask;

import java.io.IOException;
import java.util.List;

/**
 * Implementation for the query counter command.
 */
public class QueryCounterCommand extends CommittedCommand<QueryCounterUpdateTask> {

    public static final int COMMAND_ID = 8;

    // Counter ids for no counter.
    public static final int NO_COUNTER_ID = 0xFE;

    public QueryCounterCommand(final QueryCounterUpdateTask updateTask) {
        super(COMMAND_ID, updateTask, null);
    }

    /*
     * Query counters command has two bytes command data (Counter IDs):
     * 1 byte unconditional follows (Counter 1 ID)
     * 1 byte optional follows (Counter 2 ID)
     * @see CommittedCommand#writeCommandData(at.draverel.esl.accesspoint.serial.FrameOutputStream)
     */
    @Override
    protected void writeCommandData(final FrameOutputStream serialStream) throws IOException {
        QueryCounterUpdateTask updateTask = getUpdateTask();
        // Only the first two counters are encoded and any further entries are ignored. An empty
        // list sends 0xFE in both bytes.
        List<LabelCounter> counters = updateTask.getCounters();

        // First byte: Counter 1 ID or 0xFE if unused
        int counter1Id = counters.size() >= 1 ? counters.get(0).getCounterId() : NO_COUNTER_ID;
        serialStream.writeByte(counter1Id);

        // Second byte: Counter 2 ID or 0xFE if unused
        int counter2Id = counters.size() >= 2 ? counters.get(1).getCounterId() : NO_COUNTER_ID;
        serialStream.writeByte(counter2Id);
    }

    /*
     * Reply of query counters command has four bytes reply data:
     * 2 bytes counter 1 value (optional follows)
     * 2 bytes counter 2 value (optional follows)
     */
    @Override
    protected void readReply(final FrameInputStream serialStream) throws IOException {
        QueryCounterUpdateTask updateTask = getUpdateTask();
        List<LabelCounter> counters = updateTask.getCounters();

        // Both words are always read so that all four reply bytes are consumed, even when fewer
        // than two counters were requested. A value with no matching counter is dropped.
        int counter1Value = serialStream.readWord();
        int counter2Value = serialStream.readWord();

        // Values are matched to counters by list position, in the same order the ids were written.
        if (counters.size() >= 1) updateTask.setCounterValue(counters.get(0), counter1Value);
        if (counters.size() >= 2) updateTask.setCounterValue(counters.get(1), counter2Value);
    }
}
