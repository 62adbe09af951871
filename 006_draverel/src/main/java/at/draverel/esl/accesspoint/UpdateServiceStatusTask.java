package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ESLProcessingTask;

/**
 * Renews the service status; every sixth run also reads the environment again.
 */
public class UpdateServiceStatusTask implements ESLProcessingTask {

    private static final int FULL_UPDATE_EVERY = 6;

    private final AccessPointCommonDataListener listener;

    private int runs;

    public UpdateServiceStatusTask(AccessPointCommonDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() throws Exception {
        listener.updateServiceStatus(runs++ % FULL_UPDATE_EVERY == 0);
    }
}
