/*
 * Binds a JobConfiguration to the values stored for its two keys in the configuration dataset. The
 * constructor reads both configuration records in the caller's transaction and sets the enabled
 * state from the stored value, so isEnabled reflects the database at construction time. Triggers
 * are built from the stored schedule, falling back to the record's default value when the stored
 * one cannot be turned into a cron trigger.
 */
package at.draverel.esl.persistence.maintenance.job;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.ConfigurationDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.toolkit.log.ESLLogger;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.util.Collection;

import org.quartz.CronTrigger;

public class JobRuntimeConfiguration extends JobConfiguration {

    static ESLLogger logger = ESLLogger.getLogger(JobRuntimeConfiguration.class);

    private final JobConfiguration jobConfiguration;
    private final Configuration enabledConfiguration;
    private final Configuration scheduleConfiguration;

    public JobRuntimeConfiguration(JobConfiguration configuration, ConfigurationDataset configurationDataset, Transaction<?> transaction) throws DatasetException {
        // The class and keys are copied so that the inherited name and trigger methods work on
        // this instance; the original configuration is kept as well.
        super(configuration.getJobClass(), configuration.getConfigKeyEnabled(), configuration.getConfigKeySchedule());

        this.jobConfiguration = configuration;

        this.enabledConfiguration = configurationDataset.getConfiguration(this.getConfigKeyEnabled(), transaction);
        this.updateEnabledState(this.enabledConfiguration.getValue());

        this.scheduleConfiguration = configurationDataset.getConfiguration(this.getConfigKeySchedule(), transaction);
    }

    public JobConfiguration getJobConfiguration() {
        return this.jobConfiguration;
    }

    public Configuration getEnabledConfiguration() {
        return this.enabledConfiguration;
    }

    public Configuration getScheduleConfiguration() {
        return this.scheduleConfiguration;
    }

    public CronTrigger createTrigger() throws DatasetException {
        try {
            return this.createTriggerWithSchedule(this.scheduleConfiguration.getValue());
        } catch (DatasetException exc) {
            logger.warn("Could not create trigger for job (using default schedule) %s: %s",
                    this.getJobName(), exc.getMessage());
            logger.logExceptionIfDebugEnabled(exc);

            // If the default schedule fails too, that DatasetException reaches the caller.
            return this.createTriggerWithSchedule(this.scheduleConfiguration.getDefaultValue());
        }
    }

    public Collection<String> getCronExpression() {
        try {
            String expressionSummary = this.createTrigger().getExpressionSummary();
            // Splits Quartz's multi-line expression summary into trimmed, non-empty lines; null is
            // returned when neither schedule yields a trigger.
            return Lists.newArrayList(Splitter.on("\n").trimResults().omitEmptyStrings().split(expressionSummary));
        } catch (DatasetException exc) {
            return null;
        }
    }
}
