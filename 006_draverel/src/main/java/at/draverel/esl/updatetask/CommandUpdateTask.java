package at.draverel.esl.updatetask;

/**
 * A task sent as one command in a sync.
 */
public interface CommandUpdateTask extends UpdateTask {
}
