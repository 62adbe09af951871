/*
 * Describes one schedulable job: its ESLJob class and the configuration keys that hold its enabled
 * flag and cron schedule. The job and trigger names derive from the class's simple name, and a
 * trigger is built from a cron string supplied by the caller.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.persistence.DatasetException;

import org.apache.commons.lang.BooleanUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobKey;
import org.quartz.TriggerBuilder;

public class JobConfiguration {

    private final String configKeyEnabled;
    private final String configKeySchedule;
    private final Class<? extends ESLJob> jobClass;
    /**
     * Raw configuration text, null until updateEnabledState is called and interpreted by
     * isEnabled.
     */
    private String enabled;

    public JobConfiguration(Class<? extends ESLJob> jobClass, String configKeyEnabled, String configKeySchedule) {
        this.jobClass = jobClass;
        this.configKeyEnabled = configKeyEnabled;
        this.configKeySchedule = configKeySchedule;
    }

    public Class<? extends ESLJob> getJobClass() {
        return this.jobClass;
    }

    public String getConfigKeyEnabled() {
        return this.configKeyEnabled;
    }

    public String getConfigKeySchedule() {
        return this.configKeySchedule;
    }

    public String getTriggerName() {
        // For example, DatabaseCleanupJob yields the trigger name DatabaseCleanupJobTrigger.
        return String.format("%sTrigger", this.jobClass.getSimpleName());
    }

    public String getJobName() {
        return this.jobClass.getSimpleName();
    }

    public JobKey getJobKey() {
        return new JobKey(this.getJobName());
    }

    public CronTrigger createTriggerWithSchedule(String scheduleValue) throws DatasetException {
        try {
            CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(this.getTriggerName()).startNow()
                    .withSchedule(CronScheduleBuilder.cronSchedule(scheduleValue)
                            .withMisfireHandlingInstructionIgnoreMisfires())
                    .build();
            return trigger;
        } catch (Exception exc) {
            throw new DatasetException(exc);
        }
    }

    public void updateEnabledState(String enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        try {
            // Numbers count as enabled when positive: "1" gives true, while "0" and "-2" give
            // false. Anything that cannot be parsed, null included, falls through to BooleanUtils,
            // where "true", "yes" or "on" in any case give true and everything else gives false.
            return Integer.valueOf(this.enabled) > 0;
        } catch (NumberFormatException ignore) {}
        return BooleanUtils.toBoolean(this.enabled);
    }
}
