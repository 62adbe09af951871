/*
 * Collects data from every online label by having the subclass turn the labels into tasks, then
 * hands those tasks to Level1 in throttled batches. The labels are read, filtered and turned into
 * tasks within one read-uncommitted transaction, which is committed only after createTasks
 * succeeds. The tasks are then cut into batches. Before each batch is added as its own task order,
 * checkAndWait blocks until the backlog of waiting and scheduled tasks is within the configured
 * limit.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.configuration.Config;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.LabelInfoDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.esl.persistence.query.DatasetQuery;
import at.draverel.esl.persistence.query.QueryRestriction;
import at.draverel.esl.persistence.query.ScheduledTaskCountQuery;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.persistence.record.UpdateStatus;
import at.draverel.esl.persistence.transaction.ReadUncommittedORMTransaction;
import at.draverel.esl.persistence.transaction.ReadUncommittedTransactionSupplier;
import at.draverel.esl.tasks.Task;
import at.draverel.esl.type.InternalTaskOrder;
import at.draverel.toolkit.log.ESLLogger;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public abstract class AbstractLabelDataCollectorJob extends ESLJob {

    static ESLLogger logger = ESLLogger.getLogger(AbstractLabelDataCollectorJob.class);

    /**
     * The scheduler must store the collector configuration under this key so that getConfiguration
     * can find it.
     */
    public static final String KEY_CONFIGURATION = "collectorConfiguration";

    private static final int RELOAD_TIMEOUT_SECONDS = 15;

    @Override
    protected void executeInternal(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        ReadUncommittedTransactionSupplier transactionSupplier =
                ReadUncommittedTransactionSupplier.fromTransactionSupplier(getTransactionSupplier(jobExecutionContext));

        try {
            ReadUncommittedORMTransaction<?> transaction = transactionSupplier.newTransaction();

            logger.info("Executing label data collector job: %s", getClass().getSimpleName());

            LabelInfoDataset labelInfoDataset = getLabelInfoDataset(jobExecutionContext);
            List<LabelInfo> labelInfos;
            try {
                // A failed query rolls back and rethrows, and the outer catch wraps the exception
                // into a JobExecutionException.
                labelInfos = labelInfoDataset.queryAll(transaction);
            } catch (Exception exc) {
                transaction.rollback();
                throw exc;
            }
            // Guava's filter gives a live view of labelInfos that holds only the labels whose
            // isOnline is true.
            Collection<LabelInfo> onlineLabelInfos = Collections2.filter(labelInfos, new Predicate<LabelInfo>() {
                @Override
                public boolean apply(LabelInfo input) {
                    return input.isOnline();
                }
            });
            List<Task> tasks = Lists.newArrayList();
            try {
                tasks = this.createTasks(onlineLabelInfos, jobExecutionContext, transaction);
                transaction.commit();
            } catch (Exception exc) {
                transaction.rollback();
                throw new JobExecutionException(exc);
            }

            Level1Implementation level1 = getLevel1(jobExecutionContext);

            // For example, 250 tasks with a batch size of 100 give batches of 100, 100 and 50,
            // named with getTaskOrderName plus " (1/3)" to " (3/3)". An empty task list gives no
            // batches, so nothing is added and no wait happens.
            List<List<Task>> partitions = Lists.partition(tasks, Config.getDataCollectorBatchSize());
            for (int index = 0; index < partitions.size(); index++) {
                this.checkAndWait(level1, transactionSupplier);
                level1.addTasks(new InternalTaskOrder(
                        String.format("%s (%d/%d)", getTaskOrderName(), index + 1, partitions.size()), 0L, partitions.get(index)));
            }
        } catch (Exception exc) {
            throw new JobExecutionException(exc);
        }
    }

    // Blocks until the number of waiting and scheduled tasks is within the configured limit.
    private void checkAndWait(Level1Implementation level1, TransactionSupplier transactionSupplier) throws DatasetException, InterruptedException {
        // Starting both counts at -1 makes their sum negative, which forces one query before any
        // comparison and skips the sleep on that first pass.
        int waitingTaskCount = -1;
        int scheduledTaskCount = -1;

        DatasetQuery<UpdateStatus, Void> waitingTaskQuery = level1.getQuery("updatestatus/waiting");
        DatasetQuery<ScheduledTaskCountQuery.IntegerRecord, Void> scheduledTaskQuery = level1.getQuery("scheduledtaskcount");

        // For example, with a limit of 500, 300 waiting plus 250 scheduled tasks make 550, so the
        // thread sleeps 15 seconds and checks again; at 480 the loop ends.
        while (waitingTaskCount + scheduledTaskCount < 0 ||
                waitingTaskCount + scheduledTaskCount > Config.getDataCollectorWaitingTaskLimit()) {
            if (waitingTaskCount + scheduledTaskCount >= 0) {
                this.sleep(RELOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            }

            // Each round uses a fresh transaction that is committed after both counts are read, so
            // every check sees current numbers.
            Transaction<?> transaction = transactionSupplier.newTransaction();

            try {
                waitingTaskCount = waitingTaskQuery.getCount(QueryRestriction.newUnpagedQuery(), transaction);

                List<ScheduledTaskCountQuery.IntegerRecord> records = scheduledTaskQuery.getResult(QueryRestriction.newUnpagedQuery(), transaction).getRecords();
                // The scheduled count is updated only when exactly one record comes back;
                // otherwise the previous round's value, -1 at first, is kept.
                if (records.size() == 1) {
                    scheduledTaskCount = records.get(0).getValue();
                }

                transaction.commit();
            } catch (DatasetException exc) {
                transaction.rollback();
                throw exc;
            }
        }
    }

    private void sleep(int reloadTimeout, TimeUnit timeUnit) throws InterruptedException {
        timeUnit.sleep(reloadTimeout);
    }

    protected abstract List<Task> createTasks(Collection<LabelInfo> onlineLabelInfos, JobExecutionContext jobExecutionContext, Transaction<?> transaction) throws Exception;

    protected abstract String getTaskOrderName();

    protected LabelDataCollectorConfiguration getConfiguration(JobExecutionContext jobExecutionContext) {
        // Returns null when nothing is stored under KEY_CONFIGURATION.
        return (LabelDataCollectorConfiguration) jobExecutionContext.getJobDetail().getJobDataMap().get(KEY_CONFIGURATION);
    }
}
