package at.draverel.esl.core;

/**
 * A task run again and again by a periodic executor.
 */
public interface ESLProcessingTask {

    void run() throws Exception;
}
