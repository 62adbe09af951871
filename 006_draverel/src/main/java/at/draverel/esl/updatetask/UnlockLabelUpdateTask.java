package at.draverel.esl.updatetask;

import at.draverel.esl.core.security.Puk;
import at.draverel.esl.wireless.Address;

import java.util.UUID;

/**
 * Removes the key of a label, authorized by its PUK.
 */
public class UnlockLabelUpdateTask extends ExternalUpdateTask implements DataUpdateTask {

    private final Puk puk;

    public UnlockLabelUpdateTask(UUID taskId, Address address, TaskPriority priority, Puk puk) {
        super(taskId, address, priority);
        this.puk = puk;
    }

    public Puk getPuk() {
        return puk;
    }
}
