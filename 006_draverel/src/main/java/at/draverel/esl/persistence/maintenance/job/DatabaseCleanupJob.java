/*
 * Runs the configured database cleanup strategy over the label-related datasets inside a single
 * cleanup transaction. The strategy is taken from the job context and receives Level1, seven
 * datasets and the transaction; the job itself only opens, commits or rolls back that transaction.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceStrategy;
import at.draverel.esl.persistence.transaction.DatabaseCleanupTransaction;
import at.draverel.esl.persistence.transaction.DatabaseCleanupTransactionSupplier;
import at.draverel.toolkit.log.ESLLogger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that performs database cleanup tasks.
 */
public class DatabaseCleanupJob extends ESLJob {

    static ESLLogger logger = ESLLogger.getLogger(DatabaseCleanupJob.class);

    public DatabaseCleanupJob() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        try {
            // A failure while opening this transaction is a DatasetException and is wrapped by the
            // outer catch.
            DatabaseCleanupTransaction<?> transaction =
                    DatabaseCleanupTransactionSupplier.fromTransactionSupplier(getTransactionSupplier(jobExecutionContext)).newTransaction();

            try {
                DatabaseMaintenanceStrategy cleanupStrategy = this.getCleanupStrategy(jobExecutionContext);
                logger.info("Cleaning up database using strategy: %s", cleanupStrategy.getClass().getSimpleName());

                cleanupStrategy.cleanup(this.getLevel1(jobExecutionContext),
                                        this.getUpdateStatusDataset(jobExecutionContext),
                                        this.getLabelInfoHistoryDataset(jobExecutionContext),
                                        this.getLabelPageContentDataset(jobExecutionContext),
                                        this.getLabelActivePageDataset(jobExecutionContext),
                                        this.getBatteryReplacementDataset(jobExecutionContext),
                                        this.getLabelEventDataset(jobExecutionContext),
                                        this.getLabelDetailDataset(jobExecutionContext),
                                        transaction);

                // The commit happens only after the whole strategy has run, so the cleanup is
                // applied as a single unit.
                transaction.commit();
            } catch (Exception exc) {
                // Any exception from the strategy, including runtime errors, rolls back every
                // change made in this run before it is wrapped for Quartz.
                transaction.rollback();
                throw new JobExecutionException(exc);
            }
        } catch (DatasetException exc) {
            throw new JobExecutionException(exc);
        }
    }
}
