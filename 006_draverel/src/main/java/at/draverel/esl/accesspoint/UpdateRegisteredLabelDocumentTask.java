/*
 * Each run calls updateRegisteredLabelDocument on the thick service status updater, and any
 * exception propagates out of run.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ESLProcessingTask;

public class UpdateRegisteredLabelDocumentTask implements ESLProcessingTask {

    private final AccessPointThickServiceStatusUpdater updater;

    public UpdateRegisteredLabelDocumentTask(AccessPointThickServiceStatusUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() throws Exception {
        updater.updateRegisteredLabelDocument();
    }
}
