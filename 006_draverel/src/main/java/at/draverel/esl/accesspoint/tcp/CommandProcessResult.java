/*
 * Holds the outcome of one ActiveCommandLogicThinAP.delayedProcess step: the id of a command
 * dropped as a pipeline hazard, or null, and the command that just finished or is still current,
 * or null.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.taskqueue.ActiveDataCommand;

import java.util.UUID;

public class CommandProcessResult {

    private UUID hazardousCommandId;

    private ActiveDataCommand currentCommand;

    public CommandProcessResult(UUID hazardousCommandId, ActiveDataCommand currentCommand) {
        this.hazardousCommandId = hazardousCommandId;
        this.currentCommand = currentCommand;
    }

    public UUID getHazardousCommandId() {
        return hazardousCommandId;
    }

    public ActiveDataCommand getCurrentCommand() {
        return currentCommand;
    }
}
