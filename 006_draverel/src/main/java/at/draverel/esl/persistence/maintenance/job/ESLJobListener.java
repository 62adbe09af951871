/*
 * Quartz job listener that looks up a JobStatistic from the service scheduler around each job run
 * and logs the start and the outcome. Logging happens only for jobs that are enabled or were fired
 * by a SimpleTrigger; cron-triggered runs of disabled jobs stay silent.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.server.ServiceScheduler;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;
import org.quartz.SimpleTrigger;

/**
 * Listens for execution of ESL-Jobs and logs additional information about jobs.
 */
public class ESLJobListener implements JobListener {

    static ESLLogger logger = ESLLogger.getLogger(ESLJobListener.class);

    /**
     * Quartz tells registered listeners apart by this name.
     */
    private static final String LISTENER_NAME = "ESLJobListener";
    private final ServiceScheduler scheduler;

    public ESLJobListener(ServiceScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public String getName() {
        return LISTENER_NAME;
    }

    @Override
    public void jobToBeExecuted(JobExecutionContext jobExecutionContext) {
        String jobName = jobExecutionContext.getJobDetail().getKey().getName();
        JobStatistic jobStatistic = this.getStatistic(jobName, jobExecutionContext);

        // A null statistic, returned when the lookup fails, suppresses the start message.
        if (jobStatistic != null && (jobStatistic.isEnabled() ||
                jobExecutionContext.getTrigger() instanceof SimpleTrigger)) {
            logger.info("Starting job %s", jobStatistic.toString());
        }
    }

    @Override
    public void jobExecutionVetoed(JobExecutionContext jobExecutionContext) {}

    @Override
    public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException exc) {
        String jobName = jobExecutionContext.getJobDetail().getKey().getName();
        JobStatistic jobStatistic = this.getStatistic(jobName, jobExecutionContext);

        if (jobStatistic != null && (jobStatistic.isEnabled() ||
                jobExecutionContext.getTrigger() instanceof SimpleTrigger)) {
            // Quartz passes a null exception after a successful run. Failures log only the message
            // at warn level, and the full stack trace only when debug is enabled.
            if (exc == null) {
                logger.info("Job execution successfully finished: %s", jobName);
            } else {
                logger.warn("Error during execution of job %s: %s", jobName, exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }

    /**
     * Turns an InitializationException from the scheduler into a warning and a null result, so
     * that failure does not propagate into Quartz.
     */
    private JobStatistic getStatistic(String jobName, JobExecutionContext jobExecutionContext) {
        try {
            JobStatistic jobStatistic = this.scheduler.getJobStatistic(jobName, jobExecutionContext);
            return jobStatistic;
        } catch (InitializationException exc) {
            logger.warn("Could not load job statistics for job %s: %s", jobName, exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);

            return null;
        }
    }
}
