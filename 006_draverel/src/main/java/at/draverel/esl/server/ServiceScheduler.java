/*
 * Runs ESL jobs on an in-memory Quartz scheduler with a single worker thread, keeping one
 * JobConfiguration per registered job class. The constructor gathers shared datasets and caches
 * into jobData, which scheduleJob copies into each job's data map next to per-job counters and any
 * extra data. Configuration-change callbacks reschedule the job whose schedule key matches and
 * update the enabled state of jobs whose enabled key matches. Manual triggering, cancelling and
 * statistics look jobs up by the simple name of their class. A log4j appender attached to the job
 * loggers collects the events returned by getLoggingEvents.
 */
package at.draverel.esl.server;

import at.draverel.esl.battery.BatteryClassificationCache;
import at.draverel.esl.configuration.ConfigurationChangedListener;
import at.draverel.esl.configuration.CustomConfigurationChangedListener;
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
import at.draverel.esl.persistence.dataset.UpdateStatusDataset;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceStrategy;
import at.draverel.esl.persistence.maintenance.job.ESLJob;
import at.draverel.esl.persistence.maintenance.job.ESLJobListener;
import at.draverel.esl.persistence.maintenance.job.JobConfiguration;
import at.draverel.esl.persistence.maintenance.job.JobLoggingAppender;
import at.draverel.esl.persistence.maintenance.job.JobRuntimeConfiguration;
import at.draverel.esl.persistence.maintenance.job.JobStatistic;
import at.draverel.esl.persistence.maintenance.job.JobStatistics;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.esl.type.BasicType;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.hibernate.SessionFactory;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.UnableToInterruptJobException;
import org.quartz.impl.StdSchedulerFactory;

/**
	Manages scheduling of various ESLJobs.
 */
public class ServiceScheduler implements Shutdownable, ConfigurationChangedListener, CustomConfigurationChangedListener {
	
	static ESLLogger logger = ESLLogger.getLogger(ServiceScheduler.class);

	private final Scheduler scheduler;
	
	/**
	 * One entry per job class, so registering the same class again replaces its configuration.
	 */
	private final Map<Class<? extends ESLJob>,JobConfiguration> registeredJobs = new HashMap<Class<? extends ESLJob>, JobConfiguration>();
	
	private final ConfigurationDataset configurationDataset;
	/**
	 * The key strings are the names under which every job's data map holds these shared objects.
	 */
	private final Map<String, Object> jobData = new HashMap<String, Object>();
	private final JobLoggingAppender loggingAppender;
	
	public ServiceScheduler(UpdateStatusDataset updateStatusDataset, ConfigurationDataset configurationDataset, LabelInfoHistoryDataset labelInfoHistoryDataset, LabelPageContentDataset labelPageContentDataset,
    		LabelActivePageDataset labelActivePageDataset, BatteryReplacementRecordDataset batteryReplacementDataset, LabelDetailDataset labelDetailDataset,
    		LabelEventDataset labelEventDataset, DatabaseMaintenanceStrategy cleanupStrategy, SessionFactory sessionFactory, Level1Implementation level1, PersistLabelInfoCache persistLabelInfoCache,
    		LabelInfoDataset labelInfoDataset, BatteryClassificationCache batteryClassificationCache) throws InitializationException {
	
		this.configurationDataset = configurationDataset;
		
		// Add data to Quartz scheduler
        this.jobData.put("updateStatusDataset", updateStatusDataset);
        this.jobData.put("labelInfoHistoryDataset", labelInfoHistoryDataset);
        this.jobData.put("labelActivePageDataset", labelActivePageDataset);
        this.jobData.put("labelPageContentDataset", labelPageContentDataset);
        this.jobData.put("level1", level1);
        this.jobData.put("batteryReplacementRecordDataset", batteryReplacementDataset);
        this.jobData.put("labelDetailDataset", labelDetailDataset);
        this.jobData.put("labelEventDataset", labelEventDataset);
        this.jobData.put("cleanupStrategy", cleanupStrategy);
        this.jobData.put("sessionFactory", sessionFactory);
        this.jobData.put("persistLabelInfoCache", persistLabelInfoCache);
        this.jobData.put("labelInfoDataset", labelInfoDataset);
        this.jobData.put("batteryClassificationCache", batteryClassificationCache);
        // The configuration dataset is also kept in a field, because the scheduler itself reads
        // schedules and enabled flags from it.
        this.jobData.put("configurationDataset", configurationDataset);
		
        try {
        	// The Quartz properties below allow at most one job to run at a time.
        	SchedulerFactory schedulerFactory = new StdSchedulerFactory(initProperties());
			this.scheduler = schedulerFactory.getScheduler();
			// The listener is added before start so it sees every execution, and it receives this
			// scheduler wrapper.
			this.scheduler.getListenerManager().addJobListener(new ESLJobListener(this));
			this.loggingAppender = new JobLoggingAppender();
			this.loggingAppender.setName(this.loggingAppender.getClass().getSimpleName());
			// The appender is named after its class and attached here to the listener and base job
			// loggers; registerJob also attaches it to each job class's logger.
			Logger.getLogger(ESLJobListener.class).addAppender(this.loggingAppender);
			Logger.getLogger(ESLJob.class).addAppender(this.loggingAppender);
			// Starting only after the listener and appenders are in place means no execution
			// escapes them; jobs registered later run when their triggers fire.
			this.scheduler.start();
		} catch (SchedulerException exc) {
			throw new InitializationException(exc);
		} 
	}

	private Properties initProperties()
	{
		Properties properties = new Properties();
        properties.put("org.quartz.scheduler.instanceName", ServiceScheduler.class.getSimpleName());
        // A single worker thread means a job whose trigger fires while another job runs has to
        // wait.
        properties.put("org.quartz.threadPool.threadCount", "1");
        // RAMJobStore keeps jobs and triggers only in memory, so they must be registered again
        // after each start.
        properties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
        properties.put("org.quartz.scheduler.skipUpdateCheck", "true");
        return properties;
	}

	public void registerJob(JobConfiguration jobConfiguration, Transaction<?> transaction) {
		// Delegates with an empty map of extra job data.
		registerJob(jobConfiguration, new HashMap<String, Object>(), transaction);
	}

	public void registerJob(JobConfiguration jobConfiguration, Map<String, Object> additionalJobData, Transaction<?> transaction) {
		// Stored before scheduling, so the job is known to lookups and configuration callbacks
		// even when scheduleJob fails and only logs.
		this.registeredJobs.put(jobConfiguration.getJobClass(), jobConfiguration);
		Logger.getLogger(jobConfiguration.getJobClass()).addAppender(this.loggingAppender);
		scheduleJob(jobConfiguration, additionalJobData, transaction);
	}

	@Override
	public void configurationChanged(String key, String value, Transaction<?> transaction) throws Exception {
		// One key can be both a schedule key and an enabled key, so both checks run for every
		// change.
		Class<? extends ESLJob> jobClass = findJobByScheduleKey(key);
		if(jobClass != null) {
			try {
				// A failed reschedule is logged rather than thrown, so the enabled state below is
				// still updated.
				updateJob(value, jobClass, transaction);
			} catch(Exception exc) {
				logger.warn("Could not update schedule for %s: %s", jobClass.getSimpleName(), exc.getMessage());
				logger.logExceptionIfDebugEnabled(exc);
			}
		}
		this.updateJobEnabledState(key, value);
	}

	private void updateJobEnabledState(String configKey, String value) {
		for(JobConfiguration jobConfiguration : this.registeredJobs.values()) {
			if(jobConfiguration.getConfigKeyEnabled().equals(configKey)) {
				jobConfiguration.updateEnabledState(value);
			}
		}
	}

	@Override
	public void customConfigurationChanged(String key, String value, Transaction<?> transaction) throws Exception {
		// Custom configuration changes are handled the same way as regular ones.
		this.configurationChanged(key, value, transaction);
	}

	/**
	 * Returns the first match in HashMap iteration order, or null when no registered job uses this
	 * key as its schedule key.
	 */
	private Class<? extends ESLJob> findJobByScheduleKey(String configKey) {
		for(Map.Entry<Class<? extends ESLJob>,JobConfiguration> entry : this.registeredJobs.entrySet()) {
			if(entry.getValue().getConfigKeySchedule().equals(configKey)) {
				return entry.getKey();
			}
		}
		return null;
	}

	public JobStatistics getJobStatistics() throws InitializationException {
		// A copy is passed so later registrations cannot change the map held by JobStatistics.
		Map<Class<? extends ESLJob>,JobConfiguration> jobs = Collections.unmodifiableMap(new HashMap<Class<? extends ESLJob>,JobConfiguration>(this.registeredJobs));	
		return new JobStatistics(this, this.scheduler, jobs);
	}
	
	public void triggerJob(String jobClassName) throws SchedulerException {
		JobConfiguration jobConfiguration = getJobConfiguration(jobClassName);
		JobKey jobKey = jobConfiguration.getJobKey();
		JobDetail jobDetail = scheduler.getJobDetail(jobKey);
		JobDataMap jobDataMap = jobDetail.getJobDataMap();
		// The flag travels only with this one-off trigger's data, letting the run know it was
		// started by hand; scheduled runs keep the false value set in scheduleJob.
		jobDataMap.put("manualTrigger", true);
		scheduler.triggerJob(jobKey, jobDataMap);
	}
	
	public boolean cancelJobExecution(String jobClassName) throws UnableToInterruptJobException {
		JobConfiguration jobConfiguration = getJobConfiguration(jobClassName);
		// Quartz returns false when no instance of this job is currently running.
		return scheduler.interrupt(jobConfiguration.getJobKey());
	}

	private void scheduleJob(JobConfiguration jobConfiguration, Map<String, Object> additionalJobData, Transaction<?> transaction) {
		try {
			
			// Reads the job's stored schedule and enabled values from the configuration dataset
			// within the given transaction.
			JobRuntimeConfiguration jobRuntimeConfiguration = new JobRuntimeConfiguration(jobConfiguration, this.configurationDataset, transaction); 
			jobConfiguration.updateEnabledState(jobRuntimeConfiguration.getEnabledConfiguration().getValue());
			
			JobDetail job = JobBuilder.newJob(jobConfiguration.getJobClass()).withIdentity(jobConfiguration.getJobName()).build();
			// Order matters: shared data goes in first, then per-job entries, and
			// additionalJobData last so it can override any earlier key.
			job.getJobDataMap().putAll(jobData);
			// Counter keys carry the class's simple name, so a job class CleanupJob gets
			// CleanupJobExecutionCount starting at 0 and CleanupJobExecutionTime starting at 0L.
			job.getJobDataMap().put(String.format("%sExecutionCount", jobConfiguration.getJobClass().getSimpleName()), 0);
			job.getJobDataMap().put(String.format("%sExecutionTime", jobConfiguration.getJobClass().getSimpleName()), 0l);
			job.getJobDataMap().put("manualTrigger", false);
			// Stores the name of the enabled configuration key, not its value.
			job.getJobDataMap().put("enabled", jobConfiguration.getConfigKeyEnabled());
			job.getJobDataMap().put("previousExecution", null);
			job.getJobDataMap().putAll(additionalJobData);
			
			Trigger trigger = jobRuntimeConfiguration.createTrigger();
			// If a job with the same name already exists, Quartz throws
			// ObjectAlreadyExistsException, which is caught below.
			scheduler.scheduleJob(job, trigger);
			
		} catch(Exception exc) {
			// Errors are not passed on, so the job stays in registeredJobs but has no trigger.
			logger.warn("Could not initialize schedule for %s: %s", jobConfiguration.getJobClass().getSimpleName(), exc.getMessage());
			logger.logExceptionIfDebugEnabled(exc);	
		}
	}

	private void updateJob(String newConfigValue, Class<? extends ESLJob> jobClass, Transaction<?> transaction) throws DatasetException, SchedulerException {   	
		JobConfiguration jobConfiguration = this.registeredJobs.get(jobClass);
		// Replaces the trigger named in the configuration with one built from the raw new value;
		// Quartz returns null when no trigger has that key, and the return value is ignored here.
		scheduler.rescheduleJob(new TriggerKey(jobConfiguration.getTriggerName()), jobConfiguration.createTriggerWithSchedule(newConfigValue));
	}

	@Override
	public void shutdown() {
		try {
			// Quartz's no-argument shutdown does not wait for running jobs to finish.
			scheduler.shutdown();
		} catch (SchedulerException exc) {
			logger.warn("Could not shutdown maintenance scheduler: %s", exc.getMessage());
			logger.logExceptionIfDebugEnabled(exc);
		}
	}

	public boolean isJobEnabled(Class<? extends ESLJob> jobClass, Transaction<?> transaction) throws DatasetException, SerializeException {
		// Reads the stored configuration value on every call instead of the enabled state cached
		// in JobConfiguration.
		String configKeyEnabled = this.registeredJobs.get(jobClass).getConfigKeyEnabled();
		Configuration configuration = this.configurationDataset.getConfiguration(configKeyEnabled, transaction);
		if(configuration != null) {
			if(configuration.getType().equals(BasicType.BOOLEAN)) {
				return (Boolean) configuration.getParsedValue();
			} else if(configuration.getType().equals(BasicType.INTEGER)) {
				// Integer settings count as enabled only when positive: 0 gives false and 3 gives
				// true; a missing setting or any other type falls through to false.
				return ((Integer) configuration.getParsedValue()) > 0;
			}
		}
		return false;
	}
	
	public JobRuntimeConfiguration getJobRuntimeConfiguration(String jobClassName, Transaction<?> transaction) throws InitializationException, DatasetException {		
		// Built fresh from the dataset on each call, so it reflects the current stored values.
		return new JobRuntimeConfiguration(getJobConfiguration(jobClassName), configurationDataset, transaction);
	}

	private JobConfiguration getJobConfiguration(String jobClassName) {
		// Compares simple names, so of two job classes sharing a simple name in different
		// packages, whichever HashMap iteration meets first is returned; null when none matches.
		for(Class<? extends ESLJob> jobClass : this.registeredJobs.keySet()) {
			if(jobClass.getSimpleName().equals(jobClassName)) {
				return this.registeredJobs.get(jobClass);
			}
		}
		return null;
	}
	
	public JobStatistic getJobStatistic(String jobName, JobExecutionContext context) throws InitializationException {	
		JobConfiguration jobConfiguration = getJobConfiguration(jobName);
		if(jobConfiguration != null) {
			// Uses the enabled state cached in JobConfiguration, unlike isJobEnabled.
			return new JobStatistic(jobConfiguration.isEnabled(), jobName, context.getJobDetail(), context.getTrigger(), context);
		}
		return null;
	}

	public JobStatistic getJobStatistic(String jobName) throws InitializationException {	
		// Builds statistics for every registered job and then searches them by name; null when no
		// entry matches.
		JobStatistics jobStatistics = getJobStatistics();
		for(JobStatistic statistic : jobStatistics.getStatistics()) {
			if(statistic.getName().equals(jobName)) {
				return statistic;
			}
		}
		return null;
	}

	public List<LoggingEvent> getLoggingEvents() {
		// Holds events from every logger the appender was attached to, meaning the listener, the
		// base job class and each registered job class.
		return this.loggingAppender.getLoggingEvents();
	}

}
