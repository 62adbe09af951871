/*
 * LabelPageContentDataset binds ORMDataset's generic operations to LabelPageContentRecord rows and
 * adds nothing else.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.LabelPageContentRecord;

public class LabelPageContentDataset extends ORMDataset<LabelPageContentRecord> {

    public LabelPageContentDataset() {
        super(LabelPageContentRecord.class);
    }
}
