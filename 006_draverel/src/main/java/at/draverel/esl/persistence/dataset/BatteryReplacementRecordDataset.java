/*
 * BatteryReplacementRecordDataset binds ORMDataset's generic queries, saves and deletes to
 * BatteryReplacementRecord rows.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.record.BatteryReplacementRecord;

public class BatteryReplacementRecordDataset extends ORMDataset<BatteryReplacementRecord> {

    public BatteryReplacementRecordDataset() {
        super(BatteryReplacementRecord.class);
    }
}
