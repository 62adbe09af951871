/*
 * DatabaseMaintenanceStrategy removes old rows from six dated label tables within one transaction
 * owned by the caller. It computes a cutoff from the retention days, runs a bulk delete on each
 * dataset against the shared time property, and logs per-table and total counts. Retention comes
 * from the settings through an overridable method, so a subclass can change it. Nothing here
 * commits.
 */
package at.draverel.esl.persistence.maintenance;

import at.draverel.esl.configuration.Config;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.BatteryReplacementRecordDataset;
import at.draverel.esl.persistence.dataset.LabelActivePageDataset;
import at.draverel.esl.persistence.dataset.LabelDetailDataset;
import at.draverel.esl.persistence.dataset.LabelEventDataset;
import at.draverel.esl.persistence.dataset.LabelInfoHistoryDataset;
import at.draverel.esl.persistence.dataset.LabelPageContentDataset;
import at.draverel.esl.persistence.dataset.ORMDataset;
import at.draverel.esl.persistence.dataset.UpdateStatusDataset;
import at.draverel.esl.persistence.record.LabelDataRecord;
import at.draverel.esl.persistence.transaction.DatabaseCleanupTransaction;
import at.draverel.toolkit.log.ESLLogger;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the dated label records (update states, history, page contents, active pages, battery
 * replacements, events) that are older than the retention time of the settings.
 */
public class DatabaseMaintenanceStrategy {

    static ESLLogger logger = ESLLogger.getLogger(DatabaseMaintenanceStrategy.class);

    /**
     * DiskSpaceRelatedMaintenanceStrategy overrides this to halve the value when the database disk
     * is near its limit, which moves the cutoff later.
     */
    protected int getRetentionDays() {
        return Config.getDatabaseCleanupRetentionDays();
    }

    public void cleanup(Level1Implementation level1, UpdateStatusDataset updateStatusDataset, LabelInfoHistoryDataset labelInfoHistoryDataset,
            LabelPageContentDataset labelPageContentDataset, LabelActivePageDataset labelActivePageDataset,
            BatteryReplacementRecordDataset batteryReplacementDataset, LabelEventDataset labelEventDataset, LabelDetailDataset labelDetailDataset,
            DatabaseCleanupTransaction<?> transaction) throws DatasetException {
        int retentionDays = getRetentionDays();
        // The cutoff is now minus whole days. For example, 30 days gives 30 × 86,400,000 =
        // 2,592,000,000 ms before the current time, and a retention of 0 puts the cutoff at the
        // current moment.
        Date limit = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(retentionDays));
        int deleted = 0;
        for (ORMDataset<?> dataset : new ORMDataset<?>[] {updateStatusDataset, labelInfoHistoryDataset, labelPageContentDataset,
                labelActivePageDataset, batteryReplacementDataset, labelEventDataset}) {
            // All deletes share one transaction. If a later table fails, the earlier deletes are
            // still pending and go with the caller's rollback.
            int count = dataset.deleteOlderThan(LabelDataRecord.TIME_PROPERTY, limit, transaction);
            logger.debug("Deleted %d records of %s", count, dataset.getRecordClass().getSimpleName());
            deleted += count;
        }
        logger.info("Deleted %d records older than %d days", deleted, retentionDays);
    }
}
