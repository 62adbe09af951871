/*
 * Checks free disk space and then refreshes and logs database size statistics. The disk-space
 * strategy runs first and may shut the system down through Level1. Only afterwards are the
 * statistics generated inside a read-uncommitted transaction, logged as a summary at info level
 * and per table at debug level, and committed. The strategy and the statistics generator are read
 * from the job data map under the two keys declared below.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.esl.persistence.maintenance.DatabaseSizeStatistics;
import at.draverel.esl.persistence.maintenance.DatabaseSizeStatisticsGenerator;
import at.draverel.esl.persistence.maintenance.DatabaseTableSizeStatistic;
import at.draverel.esl.persistence.maintenance.DiskSpaceRelatedMaintenanceStrategy;
import at.draverel.esl.persistence.transaction.ReadUncommittedORMTransaction;
import at.draverel.esl.persistence.transaction.ReadUncommittedTransactionSupplier;
import at.draverel.toolkit.log.ESLLogger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Job that updates database statistics.
 */
public class DatabaseStatisticsJob extends ESLJob {

    static ESLLogger logger = ESLLogger.getLogger(DatabaseStatisticsJob.class);

    /**
     * The scheduler must store a DatabaseSizeStatisticsGenerator under this key and a
     * DiskSpaceRelatedMaintenanceStrategy under the next one; both values are used without a null
     * check.
     */
    public static final String KEY_DATABASE_STATISTICS_GENERATOR = "databaseStatisticsGenerator";
    public static final String KEY_DISK_SPACE_RELATED_STRATEGY = "diskSpaceRelatedMaintenanceStrategy";

    public DatabaseStatisticsJob() {
        super();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        DiskSpaceRelatedMaintenanceStrategy diskSpaceRelatedMaintenanceStrategy = this.getDiskSpaceRelatedMaintenanceStrategy(jobExecutionContext);
        // This runs outside the try blocks, so an exception here is not wrapped into a
        // JobExecutionException and stops the job before any statistics are gathered.
        diskSpaceRelatedMaintenanceStrategy.executeShutdownOnExceedingThreshold(this.getLevel1(jobExecutionContext));

        TransactionSupplier transactionSupplier = this.getTransactionSupplier(jobExecutionContext);
        DatabaseSizeStatisticsGenerator databaseStatisticsGenerator = this.getDatabaseStatisticsGenerator(jobExecutionContext);

        try {
            ReadUncommittedORMTransaction<?> transaction =
                    ReadUncommittedTransactionSupplier.fromTransactionSupplier(transactionSupplier).newTransaction();

            try {
                DatabaseSizeStatistics statistics = databaseStatisticsGenerator.updateStatistics(transaction);
                logger.info(statistics.toString());

                // The per-table loop is skipped entirely unless debug logging is on, so the
                // individual statistics are not formatted otherwise.
                if (logger.isDebugEnabled()) {
                    for (DatabaseTableSizeStatistic statistic : statistics.getStatistics()) {
                        logger.debug(statistic.toString());
                    }
                }

                transaction.commit();
            } catch (Exception exc) {
                // Any failure while generating or logging the statistics rolls back the
                // transaction before it is wrapped for Quartz.
                transaction.rollback();
                throw new JobExecutionException(exc);
            }
        } catch (DatasetException exc) {
            throw new JobExecutionException(exc);
        }
    }

    private DatabaseSizeStatisticsGenerator getDatabaseStatisticsGenerator(JobExecutionContext jobExecutionContext) {
        return (DatabaseSizeStatisticsGenerator) jobExecutionContext.getJobDetail().
                getJobDataMap().get(KEY_DATABASE_STATISTICS_GENERATOR);
    }

    private DiskSpaceRelatedMaintenanceStrategy getDiskSpaceRelatedMaintenanceStrategy(JobExecutionContext jobExecutionContext) {
        return (DiskSpaceRelatedMaintenanceStrategy) jobExecutionContext.getJobDetail().
                getJobDataMap().get(KEY_DISK_SPACE_RELATED_STRATEGY);
    }
}
