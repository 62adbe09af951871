/*
 * Holds one data command that went out with a slot's sync, together with that slot's id, the time
 * it started and how many slots its transmission has occupied. The count is the only mutable state
 * and is raised by countSlot.
 */
package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.command.CommittedDataCommand;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * A data command sent with the sync of a slot, and the slots its transmission has used so far.
 */
public class ActiveDataCommand {

    private final SlotId slotId;
    private final CommittedDataCommand<?> dataCommand;
    private final DateTime startTime;
    /**
     * Starts at zero and only grows, by one per countSlot call; nothing in this class resets it.
     */
    private int slotCount;

    public ActiveDataCommand(SlotId slotId, CommittedDataCommand<?> dataCommand, DateTime startTime) {
        this.slotId = slotId;
        this.dataCommand = dataCommand;
        this.startTime = startTime;
    }

    public SlotId getSlotId() {
        return slotId;
    }

    /**
     * Read from the wrapped command on each call rather than stored here.
     */
    public UUID getCommandId() {
        return dataCommand.getId();
    }

    public CommittedDataCommand<?> getDataCommand() {
        return dataCommand;
    }

    public DateTime getStartTime() {
        return startTime;
    }

    public void countSlot() {
        slotCount++;
    }

    public int getSlotCount() {
        return slotCount;
    }
}
