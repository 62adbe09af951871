/*
 * ESLJob is the base of the Quartz jobs. execute decides whether a run happens: a manual trigger
 * always runs, otherwise the job's enabled setting is read from the configuration dataset in a
 * short read-only transaction. During a run the executing thread is recorded so interrupt can
 * reach it. Afterwards the run count, duration and start time are written to the job detail's own
 * data map, which Quartz keeps across runs because of the persistence annotation. Shared services
 * are looked up by fixed keys in the merged data map, which must hold them.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.battery.BatteryClassificationCache;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.BatteryReplacementRecordDataset;
import at.draverel.esl.persistence.dataset.ConfigurationDataset;
import at.draverel.esl.persistence.dataset.LabelActivePageDataset;
import at.draverel.esl.persistence.dataset.LabelDetailDataset;
import at.draverel.esl.persistence.dataset.LabelEventDataset;
import at.draverel.esl.persistence.dataset.LabelInfoDataset;
import at.draverel.esl.persistence.dataset.LabelInfoHistoryDataset;
import at.draverel.esl.persistence.dataset.LabelPageContentDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.esl.persistence.dataset.UpdateStatusDataset;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceStrategy;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.toolkit.log.ESLLogger;

import org.joda.time.DateTime;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.InterruptableJob;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;

/**
 * A job of the service scheduler. A scheduled run is skipped while the job's enabled setting is off; a
 * manually triggered run always runs. Each run counts in the job data (execution count, time of the last
 * run and its start).
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public abstract class ESLJob implements InterruptableJob {

    static ESLLogger logger = ESLLogger.getLogger(ESLJob.class);

    private volatile Thread executingThread;

    protected abstract void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException;

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();
        String name = getClass().getSimpleName();
        // Checking containsKey first keeps getBoolean from being called for a missing key. A run
        // counts as manual only when the flag is present and true.
        boolean manual = context.getMergedJobDataMap().containsKey("manualTrigger") && context.getMergedJobDataMap().getBoolean("manualTrigger");
        // The job detail stores the name of its configuration key under "enabled", and isEnabled
        // looks up the setting under that name. A skipped run is not counted.
        if (!manual && !isEnabled(context, data.getString("enabled"))) {
            logger.debug("Job %s is disabled", name);
            return;
        }
        long start = System.currentTimeMillis();
        // The thread is stored before the work starts so that interrupt can reach it at any time
        // during executeInternal.
        executingThread = Thread.currentThread();
        try {
            executeInternal(context);
        } finally {
            // The field is cleared first so a later interrupt call no longer targets this thread.
            // Thread.interrupted then clears any pending interrupt flag, so it does not carry over
            // into the scheduler's worker thread.
            executingThread = null;
            Thread.interrupted();
            String countKey = String.format("%sExecutionCount", name);
            // The counters are updated in finally, so failed runs count too. For a class named
            // CleanupJob, the count key is CleanupJobExecutionCount, going from 0 to 1 on the
            // first run.
            data.put(countKey, (data.containsKey(countKey) ? data.getInt(countKey) : 0) + 1);
            // The ExecutionTime value is the duration in milliseconds, not a point in time.
            // previousExecution holds the start time.
            data.put(String.format("%sExecutionTime", name), System.currentTimeMillis() - start);
            data.put("previousExecution", new DateTime(start));
        }
    }

    private boolean isEnabled(JobExecutionContext context, String enabledKey) throws JobExecutionException {
        try {
            // The setting is only read, so the transaction is always rolled back and never
            // committed.
            Transaction<?> transaction = getTransactionSupplier(context).newTransaction();
            try {
                Configuration configuration = ((ConfigurationDataset) context.getMergedJobDataMap().get("configurationDataset"))
                        .getConfiguration(enabledKey, transaction);
                JobConfiguration enabledState = new JobConfiguration(getClass(), enabledKey, null);
                // A missing setting passes null, and JobConfiguration decides the enabled state in
                // that case.
                enabledState.updateEnabledState(configuration != null ? configuration.getValue() : null);
                return enabledState.isEnabled();
            } finally {
                transaction.rollback();
            }
        } catch (DatasetException exc) {
            // A failing read becomes a JobExecutionException, so that run does not start.
            throw new JobExecutionException(exc);
        }
    }

    /**
     * Interrupts the thread running the job; the database work it is doing then fails and is rolled back.
     */
    @Override
    public void interrupt() {
        // The volatile field is read once into a local, so a clear by the finishing run between
        // the check and the call cannot cause a null dereference.
        Thread thread = executingThread;
        if (thread != null) {
            logger.info("Cancelling job %s", getClass().getSimpleName());
            thread.interrupt();
        }
    }

    /**
     * This returns null for a missing key, and the typed getters below then fail with a
     * ClassCastException when the stored object has the wrong type.
     */
    private static Object get(JobExecutionContext context, String key) {
        return context.getMergedJobDataMap().get(key);
    }

    protected Level1Implementation getLevel1(JobExecutionContext context) {
        return (Level1Implementation) get(context, "level1");
    }

    protected TransactionSupplier getTransactionSupplier(JobExecutionContext context) {
        // The supplier comes from the Level1Implementation stored under "level1", so that key must
        // be present even for jobs that only need datasets.
        return getLevel1(context).getTransactionSupplier();
    }

    protected LabelInfoDataset getLabelInfoDataset(JobExecutionContext context) {
        return (LabelInfoDataset) get(context, "labelInfoDataset");
    }

    protected LabelDetailDataset getLabelDetailDataset(JobExecutionContext context) {
        return (LabelDetailDataset) get(context, "labelDetailDataset");
    }

    protected BatteryClassificationCache getBatteryClassificationCache(JobExecutionContext context) {
        return (BatteryClassificationCache) get(context, "batteryClassificationCache");
    }

    protected DatabaseMaintenanceStrategy getCleanupStrategy(JobExecutionContext context) {
        return (DatabaseMaintenanceStrategy) get(context, "cleanupStrategy");
    }

    protected UpdateStatusDataset getUpdateStatusDataset(JobExecutionContext context) {
        return (UpdateStatusDataset) get(context, "updateStatusDataset");
    }

    protected LabelInfoHistoryDataset getLabelInfoHistoryDataset(JobExecutionContext context) {
        return (LabelInfoHistoryDataset) get(context, "labelInfoHistoryDataset");
    }

    protected LabelPageContentDataset getLabelPageContentDataset(JobExecutionContext context) {
        return (LabelPageContentDataset) get(context, "labelPageContentDataset");
    }

    protected LabelActivePageDataset getLabelActivePageDataset(JobExecutionContext context) {
        return (LabelActivePageDataset) get(context, "labelActivePageDataset");
    }

    protected BatteryReplacementRecordDataset getBatteryReplacementDataset(JobExecutionContext context) {
        // The key here is "batteryReplacementRecordDataset", which differs from the method's name.
        return (BatteryReplacementRecordDataset) get(context, "batteryReplacementRecordDataset");
    }

    protected LabelEventDataset getLabelEventDataset(JobExecutionContext context) {
        return (LabelEventDataset) get(context, "labelEventDataset");
    }
}
