/*
 * Builds a snapshot of the configured jobs as JobStatistic entries, once, in the constructor,
 * ordered by job name. The configurations are re-keyed by name in a TreeMap to get that order. For
 * each one, its job detail and trigger are read from the Quartz scheduler, and the matching
 * executing context is attached if the job is running. Scheduler failures surface as
 * InitializationException.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.server.ServiceScheduler;
import at.draverel.toolkit.InitializationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

/**
 * The state of all registered jobs at the time it was made, sorted by name.
 */
public class JobStatistics {

    private final List<JobStatistic> statistics = new ArrayList<JobStatistic>();

    public JobStatistics(ServiceScheduler serviceScheduler, Scheduler scheduler, Map<Class<? extends ESLJob>, JobConfiguration> jobs)
            throws InitializationException {
        try {
            List<JobExecutionContext> running = scheduler.getCurrentlyExecutingJobs();
            // Keyed by job name, so if two configurations share a name only the one put last is
            // kept.
            Map<String, JobConfiguration> sorted = new TreeMap<String, JobConfiguration>();
            for (JobConfiguration configuration : jobs.values()) {
                sorted.put(configuration.getJobName(), configuration);
            }
            for (JobConfiguration configuration : sorted.values()) {
                JobDetail jobDetail = scheduler.getJobDetail(configuration.getJobKey());
                // Jobs the scheduler does not know are left out of the snapshot.
                if (jobDetail == null) {
                    continue;
                }
                JobExecutionContext context = null;
                // There is no break, so if several running contexts share the key the last one in
                // the list is used; context stays null when the job is idle.
                for (JobExecutionContext candidate : running) {
                    if (candidate.getJobDetail().getKey().equals(configuration.getJobKey())) {
                        context = candidate;
                    }
                }
                statistics.add(new JobStatistic(configuration.isEnabled(), configuration.getJobName(), jobDetail,
                        scheduler.getTrigger(new TriggerKey(configuration.getTriggerName())), context));
            }
        } catch (SchedulerException exc) {
            throw new InitializationException(exc);
        }
    }

    public List<JobStatistic> getStatistics() {
        return statistics;
    }
}
