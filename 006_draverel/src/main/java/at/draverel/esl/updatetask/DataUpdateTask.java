package at.draverel.esl.updatetask;

/**
 * A task sent as a data transmission.
 */
public interface DataUpdateTask extends UpdateTask {
}
