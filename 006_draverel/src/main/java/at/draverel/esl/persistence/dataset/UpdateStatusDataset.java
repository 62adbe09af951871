/*
 * UpdateStatusDataset binds ORMDataset's generic operations to UpdateStatus records.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.UpdateStatus;

public class UpdateStatusDataset extends ORMDataset<UpdateStatus> {

    public UpdateStatusDataset() {
        super(UpdateStatus.class);
    }
}
