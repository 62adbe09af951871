package at.draverel.esl.accesspoint;

/**
 * Told how many webservice requests wait in the request queue whenever that number changes.
 */
public interface UpdateTaskQueueListener {

    void updateTaskQueueChanged(int waitingRequests);
}
