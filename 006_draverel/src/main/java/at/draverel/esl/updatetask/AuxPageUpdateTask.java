/*
 * Programs a label's auxiliary page as a data transmission, carrying the AuxPageData whose
 * prepareData gives the page index, duration and content bytes.
 */
package at.draverel.esl.updatetask;

import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Programs the auxiliary page of a label.
 */
public class AuxPageUpdateTask extends ExternalUpdateTask implements DataUpdateTask {

    private final AuxPageData auxPageData;

    public AuxPageUpdateTask(UUID taskId, Address address, TaskPriority priority, AuxPageData auxPageData) {
        super(taskId, address, priority);
        this.auxPageData = auxPageData;
    }

    public AuxPageData getAuxPageData() {
        return auxPageData;
    }
}
