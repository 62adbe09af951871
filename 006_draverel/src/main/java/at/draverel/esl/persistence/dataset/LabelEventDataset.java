/*
 * LabelEventDataset binds ORMDataset's generic operations to LabelEventRecord rows and adds
 * nothing else.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.LabelEventRecord;

public class LabelEventDataset extends ORMDataset<LabelEventRecord> {

    public LabelEventDataset() {
        super(LabelEventRecord.class);
    }
}
