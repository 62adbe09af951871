/*
 * Recalculates the battery classification of every online label by passing each label and the
 * label detail dataset to the battery classification cache. All labels are read in a
 * read-uncommitted transaction, and the work is committed in batches so that one transaction never
 * spans more than BATCH_COUNT label updates.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.battery.BatteryClassificationCache;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.LabelDetailDataset;
import at.draverel.esl.persistence.dataset.LabelInfoDataset;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.persistence.transaction.ReadUncommittedORMTransaction;
import at.draverel.esl.persistence.transaction.ReadUncommittedTransactionSupplier;
import at.draverel.toolkit.log.ESLLogger;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class BatteryClassificationJob extends ESLJob {

    static ESLLogger logger = ESLLogger.getLogger(BatteryClassificationJob.class);

    /**
     * Number of online labels processed per transaction; offline labels do not count toward a
     * batch.
     */
    private static final int BATCH_COUNT = 100;

    public BatteryClassificationJob() {
        super();
    }

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        TransactionSupplier transactionSupplier = this.getTransactionSupplier(jobExecutionContext);
        BatteryClassificationCache batteryClassificationCache = this.getBatteryClassificationCache(jobExecutionContext);

        LabelInfoDataset labelInfoDataset = this.getLabelInfoDataset(jobExecutionContext);
        LabelDetailDataset labelDetailDataset = this.getLabelDetailDataset(jobExecutionContext);

        try {
            ReadUncommittedORMTransaction<?> transaction =
                    ReadUncommittedTransactionSupplier.fromTransactionSupplier(transactionSupplier).newTransaction();
            try {
                List<LabelInfo> labelInfos = labelInfoDataset.queryAll(transaction);
                logger.info("Calculating battery status for %d labels", labelInfos.size());

                int count = 0;
                for (LabelInfo labelInfo : labelInfos) {
                    if (labelInfo.isOnline()) {
                        batteryClassificationCache.updateCalculation(labelInfo, labelDetailDataset, transaction);

                        // For example, with 250 online labels the transaction is committed and
                        // replaced after the 100th and 200th update, and the final commit below
                        // covers the last 50.
                        if (++count % BATCH_COUNT == 0) {
                            transaction.commit();
                            transaction = ReadUncommittedTransactionSupplier.fromTransactionSupplier(transactionSupplier)
                                    .newTransaction();
                        }
                    }
                }

                // Commits the remaining partial batch; when the count is an exact multiple of
                // BATCH_COUNT, this commits the freshly opened, still empty transaction.
                transaction.commit();
            } catch (Exception exc) {
                // Only the current batch is rolled back; batches committed earlier stay in the
                // database.
                transaction.rollback();
                throw new JobExecutionException(exc);
            }
        } catch (DatasetException exc) {
            // Reached when the first read-uncommitted transaction cannot be opened.
            throw new JobExecutionException(exc);
        }
    }
}
