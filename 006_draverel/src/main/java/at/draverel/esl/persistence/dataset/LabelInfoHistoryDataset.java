/*
 * LabelInfoHistoryDataset binds ORMDataset's generic operations to LabelInfoHistoryRecord rows and
 * adds nothing else.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.LabelInfoHistoryRecord;

public class LabelInfoHistoryDataset extends ORMDataset<LabelInfoHistoryRecord> {

    public LabelInfoHistoryDataset() {
        super(LabelInfoHistoryRecord.class);
    }
}
