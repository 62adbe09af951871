/*
 * LabelDetailDataset binds ORMDataset's generic operations to LabelDetail rows.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.LabelDetail;

public class LabelDetailDataset extends ORMDataset<LabelDetail> {

    public LabelDetailDataset() {
        super(LabelDetail.class);
    }
}
