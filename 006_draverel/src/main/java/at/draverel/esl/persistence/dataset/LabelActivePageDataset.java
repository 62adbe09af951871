/*
 * LabelActivePageDataset binds ORMDataset's generic operations to LabelActivePageRecord rows and
 * adds nothing of its own.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.LabelActivePageRecord;

public class LabelActivePageDataset extends ORMDataset<LabelActivePageRecord> {

    public LabelActivePageDataset() {
        super(LabelActivePageRecord.class);
    }
}
