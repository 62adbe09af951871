package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.TransmissionStatus;
import at.draverel.esl.accesspoint.taskqueue.ActiveDataCommand;

import java.util.LinkedList;
import java.util.UUID;

/**
 * Tracks queued data commands and the one in progress, one call per slot. Only the head of the
 * queue is looked at, and at most one command is taken or dropped per call.
 */
public class ActiveCommandLogicThinAP {

    private final LinkedList<ActiveDataCommand> activeDataCommands = new LinkedList<>();

    private ActiveDataCommand currentCommand = null;

    public void reset() {
        activeDataCommands.clear();
        currentCommand = null;
    }

    public void add(ActiveDataCommand dataCommand) {
        activeDataCommands.add(dataCommand);
    }

    public CommandProcessResult delayedProcess(SlotId slotId, TransmissionStatus transmissionStatus) {
        UUID pipelineHazardCommandId = null;
        ActiveDataCommand finishedCommand = null;

        // A finished or no-transmission status ends the current command after counting one last
        // slot on it.
        if (transmissionStatus.isFinished() || transmissionStatus.isNoTransmission()) {
            finishedCommand = currentCommand; // if a command just finished, the current command is the one that
            // finished.
            currentCommand = null; // remove the reference to the finished command
            if (finishedCommand != null) {
                finishedCommand.countSlot();
            }
        }

        if (currentCommand != null) {
            // there was no finished command, but still a current command. Count down one slot for that one.
            currentCommand.countSlot();
        }

        // take the next command if its slot directly precedes slotId
        if (activeDataCommands.size() > 0) {
            // The head is taken only when slotId is exactly the slot after its recorded slot.
            // Otherwise it stays queued.
            SlotId firstSlotId = activeDataCommands.get(0).getSlotId();

            if (slotId.equals(firstSlotId.next())) {
                // A new command becomes current only if none is running and the transmission is
                // RUNNING. In every other case the head is removed and its id is reported as a
                // pipeline hazard.
                if (currentCommand == null) {
                    // no data command processing at the moment, so switch to new one.
                    if (transmissionStatus == TransmissionStatus.RUNNING) {
                        // just remove the top element and switch
                        currentCommand = activeDataCommands.remove();
                        if (currentCommand != null) {
                            currentCommand.countSlot(); // make sure to count down one slot for new current command.
                        }
                    } else {
                        // transfer is not running, so the top element is dropped and reported as pipeline hazard.
                        pipelineHazardCommandId = activeDataCommands.remove().getCommandId();
                    }
                } else {
                    // there was a current command.
                    pipelineHazardCommandId = activeDataCommands.remove().getCommandId();
                }
            }
        }

        // A command that just finished takes precedence over the current one in the result.
        return new CommandProcessResult(pipelineHazardCommandId, finishedCommand != null ? finishedCommand
            : currentCommand);
    }
}
