/*
 * Snapshot of one scheduled job, built from its enabled flag, name, JobDetail, trigger and, while
 * it runs, its execution context. Run counters and the previous execution time are read from the
 * JobDetail's data map, and a non-null context is what marks the job as running. ESLJobListener
 * logs the toString form when a job starts.
 */
package at.draverel.esl.persistence.maintenance.job;

import org.joda.time.DateTime;
import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Trigger;

/**
 * Provides statistics about a scheduled job.
 */
public class JobStatistic {

    private final boolean enabled;
    private final Trigger trigger;
    private final JobExecutionContext jobContext;
    private final String name;
    private JobDetail jobDetail;

    public JobStatistic(boolean enabled, String name, JobDetail jobDetail, Trigger trigger, JobExecutionContext jobContext) {
        this.enabled = enabled;
        this.name = name;
        this.jobDetail = jobDetail;
        this.trigger = trigger;
        this.jobContext = jobContext;
    }

    public DateTime getNextFireTime() {
        // Returns null when there is no trigger or when Quartz reports no further fire time.
        return this.trigger != null && this.trigger.getNextFireTime() != null ?
                new DateTime(this.trigger.getNextFireTime()) : null;
    }

    public DateTime getPreviousFireTime() {
        DateTime previousExecution = null;

        if (this.jobDetail.getJobDataMap().containsKey("previousExecution")) {
            Object previousExecutionObj = this.jobDetail.getJobDataMap().get("previousExecution");
            if (previousExecutionObj != null) {
                // The stored value must be a Joda DateTime; any other type fails the cast.
                previousExecution = (DateTime) previousExecutionObj;
            }
        }

        return previousExecution;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isManuallyTriggered() {
        if (this.jobContext != null) {
            // During a run, the merged map of job detail and trigger data decides; otherwise the
            // trigger's own data map is checked. A missing key means the job was not manually
            // triggered.
            return this.jobContext.getMergedJobDataMap().containsKey("manualTrigger") &&
                   this.jobContext.getMergedJobDataMap().getBoolean("manualTrigger");
        } else {
            return this.trigger.getJobDataMap().containsKey("manualTrigger") &&
                   this.trigger.getJobDataMap().getBoolean("manualTrigger");
        }
    }

    public String getName() {
        return this.name;
    }

    public int getExecutionCount() {
        // Keys are prefixed with the job name, so a job named DatabaseCleanupJob reads
        // DatabaseCleanupJobExecutionCount; a missing key gives 0.
        String key = String.format("%sExecutionCount", this.name);
        return this.jobDetail.getJobDataMap().containsKey(key) ?
                this.jobDetail.getJobDataMap().getInt(key) : 0;
    }

    public long getExecutionMillis() {
        String key = String.format("%sExecutionTime", this.name);
        return this.jobDetail.getJobDataMap().containsKey(key) ?
                this.jobDetail.getJobDataMap().getLongValue(key) : 0;
    }

    public String getCronDescription() {
        // Returns an empty string for a missing or non-cron trigger.
        return this.trigger != null && this.trigger instanceof CronTrigger ?
                ((CronTrigger) this.trigger).getExpressionSummary() : "";
    }

    public boolean isRunning() {
        return this.jobContext != null;
    }

    public long getCurrentExecutionMillis() {
        if (this.isRunning()) {
            // Elapsed time since this run fired; for example, a run that fired 1500 ms before the
            // call gives 1500. The result is 0 when the job is not running.
            return System.currentTimeMillis() - this.jobContext.getFireTime().getTime();
        }
        return 0;
    }

    @Override
    public String toString() {
        return String.format("%s: executionCount=%d, lastExecutionMillis:%d ms, manuallyTriggered=%b",
                this.getName(), this.getExecutionCount(), this.getExecutionMillis(), this.isManuallyTriggered());
    }
}
