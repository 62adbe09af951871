/*
 * Builds the service core in its constructor: database settings start from embedded Derby defaults
 * that an optional properties file may override, one dataset is registered per record class, and
 * the Hibernate session factory is built from those classes. The constructor then seeds and loads
 * the stored settings and may run startup maintenance. start creates the service scheduler,
 * registers four maintenance jobs and starts the web service, and shutdown tears all of this down
 * once. The datasets, transaction supplier and cleanup strategy are shared with the scheduler and
 * other callers, and setConfiguration keeps the database, Config and the listeners in step.
 */
package at.draverel.esl.custom.impl;

import at.draverel.esl.battery.BatteryClassificationCache;
import at.draverel.esl.configuration.Config;
import at.draverel.esl.configuration.ConfigurationChangedListener;
import at.draverel.esl.core.LabelRegistration;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.BatteryReplacementRecordDataset;
import at.draverel.esl.persistence.dataset.ConfigurationDataset;
import at.draverel.esl.persistence.dataset.LabelActivePageDataset;
import at.draverel.esl.persistence.dataset.LabelDetailDataset;
import at.draverel.esl.persistence.dataset.LabelEventDataset;
import at.draverel.esl.persistence.dataset.LabelInfoDataset;
import at.draverel.esl.persistence.dataset.LabelInfoHistoryDataset;
import at.draverel.esl.persistence.dataset.LabelPageContentDataset;
import at.draverel.esl.persistence.dataset.ORMDataset;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.esl.persistence.dataset.UpdateStatusDataset;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceOptions;
import at.draverel.esl.persistence.maintenance.DatabaseSizeStatisticsGenerator;
import at.draverel.esl.persistence.maintenance.DerbyTrimDatabase;
import at.draverel.esl.persistence.maintenance.DiskSpaceRelatedMaintenanceStrategy;
import at.draverel.esl.persistence.maintenance.job.BatteryClassificationJob;
import at.draverel.esl.persistence.maintenance.job.DatabaseCleanupJob;
import at.draverel.esl.persistence.maintenance.job.DatabaseCompressionJob;
import at.draverel.esl.persistence.maintenance.job.DatabaseStatisticsJob;
import at.draverel.esl.persistence.maintenance.job.ESLJob;
import at.draverel.esl.persistence.maintenance.job.JobConfiguration;
import at.draverel.esl.persistence.record.AccessPointConfiguration;
import at.draverel.esl.persistence.record.BatteryReplacementRecord;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.esl.persistence.record.LabelActivePageRecord;
import at.draverel.esl.persistence.record.LabelDetail;
import at.draverel.esl.persistence.record.LabelEventRecord;
import at.draverel.esl.persistence.record.LabelInfoHistoryRecord;
import at.draverel.esl.persistence.record.LabelPageContentRecord;
import at.draverel.esl.persistence.record.UnlockCodeRecord;
import at.draverel.esl.persistence.record.UpdateStatus;
import at.draverel.esl.persistence.transaction.DatabaseCleanupTransaction;
import at.draverel.esl.persistence.transaction.DatabaseCleanupTransactionSupplier;
import at.draverel.esl.persistence.transaction.ORMTransactionSupplier;
import at.draverel.esl.server.ServiceScheduler;
import at.draverel.esl.server.http.ConfigurationAuthenticator;
import at.draverel.esl.server.http.ServiceSchedulingWebserviceRequestHandler;
import at.draverel.esl.type.Article;
import at.draverel.esl.type.Licence;
import at.draverel.esl.type.Matching;
import at.draverel.esl.type.Tag;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.BasicAuthentication;
import at.draverel.toolkit.http.WebserviceDispatcher;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.http.WebserviceRequestHandler;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SessionFactory;

/**
 * The core of the service: its database (Derby through Hibernate) with the datasets, its settings, the
 * web service with the registered request handlers and the service scheduler with its jobs.
 */
public class Level1Implementation {

    static ESLLogger logger = ESLLogger.getLogger(Level1Implementation.class);

    /**
     * An embedded Derby database with the relative name database, created when missing; it is used
     * unless the configuration file sets another URL.
     */
    public static final String DEFAULT_DATABASE_URL = "jdbc:derby:database;create=true";

    /**
     * Hibernate properties; they are also the source of the URL read by getDatabaseUrl,
     * getDatabaseDirectory and closeDatabase.
     */
    private final Properties databaseProperties = new Properties();
    private final SessionFactory sessionFactory;
    private final ORMTransactionSupplier transactionSupplier;
    private final ConfigurationDataset configurationDataset = new ConfigurationDataset();
    private final UpdateStatusDataset updateStatusDataset = new UpdateStatusDataset();
    private final LabelInfoHistoryDataset labelInfoHistoryDataset = new LabelInfoHistoryDataset();
    private final LabelPageContentDataset labelPageContentDataset = new LabelPageContentDataset();
    private final LabelActivePageDataset labelActivePageDataset = new LabelActivePageDataset();
    private final BatteryReplacementRecordDataset batteryReplacementDataset = new BatteryReplacementRecordDataset();
    private final LabelDetailDataset labelDetailDataset = new LabelDetailDataset();
    private final LabelEventDataset labelEventDataset = new LabelEventDataset();
    private final LabelInfoDataset labelInfoDataset = new LabelInfoDataset(labelDetailDataset);
    /**
     * Maps each record class to its dataset, in insertion order. Its keys are also the annotated
     * classes handed to Hibernate, so a record class must be in this map to be mapped at all.
     */
    private final Map<Class<?>, ORMDataset<?>> datasets = new LinkedHashMap<Class<?>, ORMDataset<?>>();
    private final DiskSpaceRelatedMaintenanceStrategy cleanupStrategy;
    private final DatabaseSizeStatisticsGenerator databaseStatisticsGenerator = new DatabaseSizeStatisticsGenerator();
    private final BatteryClassificationCache batteryClassificationCache = new BatteryClassificationCache();
    private final WebserviceDispatcher dispatcher;
    /**
     * Each one is told of every setting change by setConfiguration; start adds the scheduler to
     * this list.
     */
    private final List<ConfigurationChangedListener> configurationListeners = new ArrayList<ConfigurationChangedListener>();
    private final String bindAddress;
    /**
     * Null until start runs.
     */
    private ServiceScheduler serviceScheduler;
    /**
     * Set by shutdown so that a second call does nothing.
     */
    private boolean shutdown;

    public Level1Implementation(File databaseConfigFile, ServerStartupSettings settings) throws InitializationException, DatasetException {
        // The defaults are set first so that entries in the configuration file, loaded next,
        // replace them. Isolation level 2 is JDBC read committed.
        databaseProperties.setProperty("hibernate.connection.url", DEFAULT_DATABASE_URL);
        databaseProperties.setProperty("hibernate.dialect", "org.hibernate.dialect.DerbyTenSevenDialect");
        databaseProperties.setProperty("hibernate.hbm2ddl.auto", "update");
        databaseProperties.setProperty("hibernate.connection.isolation", "2");
        databaseProperties.setProperty("hibernate.connection.pool_size", "5");
        // Without a file the defaults alone are used; a read error aborts before any database is
        // opened.
        if (databaseConfigFile != null) {
            try (InputStream in = new FileInputStream(databaseConfigFile)) {
                databaseProperties.load(in);
            } catch (IOException exc) {
                throw new InitializationException(exc, "Could not read database configuration %s", databaseConfigFile);
            }
        }
        this.bindAddress = settings.getBindAddress();

        // The specific datasets are registered under their own record class, so getDataset returns
        // these typed instances for them.
        for (ORMDataset<?> dataset : Arrays.asList(configurationDataset, updateStatusDataset, labelInfoHistoryDataset, labelPageContentDataset,
                labelActivePageDataset, batteryReplacementDataset, labelDetailDataset, labelEventDataset)) {
            datasets.put(dataset.getRecordClass(), dataset);
        }
        // Record classes without a dedicated dataset each get a generic ORMDataset.
        for (Class<?> recordClass : Arrays.asList(Article.class, Matching.class, Tag.class, Licence.class, LabelRegistration.class,
                UnlockCodeRecord.class, AccessPointConfiguration.class)) {
            datasets.put(recordClass, new ORMDataset<>(recordClass));
        }

        org.hibernate.cfg.Configuration hibernateConfiguration = new org.hibernate.cfg.Configuration().addProperties(databaseProperties);
        for (Class<?> recordClass : datasets.keySet()) {
            hibernateConfiguration.addAnnotatedClass(recordClass);
        }
        // A runtime exception from building the factory becomes an InitializationException that
        // names the URL; nothing is open yet that would need closing.
        try {
            sessionFactory = hibernateConfiguration.buildSessionFactory();
        } catch (RuntimeException exc) {
            throw new InitializationException(exc, "Could not open database %s", getDatabaseUrl());
        }
        transactionSupplier = new ORMTransactionSupplier(sessionFactory);
        // The strategy works on the folder derived from the final URL, so it must be built after
        // the file has been loaded.
        cleanupStrategy = new DiskSpaceRelatedMaintenanceStrategy(getDatabaseDirectory());
        logger.info("Database %s opened", getDatabaseUrl());

        // From here on the session factory is open, so any failure closes the database before
        // rethrowing and leaves no Derby instance running.
        try {
            loadConfiguration();
            // The dispatcher is created here but only started in start.
            dispatcher = new WebserviceDispatcher(new BasicAuthentication(new ConfigurationAuthenticator(), "ESL service"));
            runMaintenance(settings.getDatabaseMaintenanceOptions());
        } catch (DatasetException | RuntimeException exc) {
            closeDatabase();
            throw exc;
        }
    }

    /**
     * Adds the settings a new database lacks with their defaults and hands all values to {@link Config}.
     */
    private void loadConfiguration() throws DatasetException {
        Transaction<?> transaction = transactionSupplier.newTransaction();
        try {
            // Only missing names are written, so stored values are never replaced by defaults; on
            // a new database every default is saved.
            for (Configuration defaults : Config.DEFAULTS) {
                if (configurationDataset.getConfiguration(defaults.getName(), transaction) == null) {
                    configurationDataset.save(defaults, transaction);
                }
            }
            // Copies every stored setting, defaults included, into Config, so after the
            // constructor Config reflects the database.
            for (Configuration configuration : configurationDataset.queryAll(transaction)) {
                Config.setValue(configuration.getName(), configuration.getValue());
            }
            // A single commit covers both the seeding and the reading; any failure also rolls back
            // the seeded defaults.
            transaction.commit();
        } catch (DatasetException | RuntimeException exc) {
            transaction.rollback();
            throw exc;
        }
    }

    private void runMaintenance(DatabaseMaintenanceOptions options) throws DatasetException {
        // Null options mean that no startup maintenance is run.
        if (options == null) {
            return;
        }
        if (options.isCleanupDatabase()) {
            // The cleanup runs in its own transaction and is committed before any compression
            // starts.
            DatabaseCleanupTransaction<?> transaction = DatabaseCleanupTransactionSupplier.fromTransactionSupplier(transactionSupplier).newTransaction();
            try {
                cleanupStrategy.cleanup(this, updateStatusDataset, labelInfoHistoryDataset, labelPageContentDataset, labelActivePageDataset,
                        batteryReplacementDataset, labelEventDataset, labelDetailDataset, transaction);
                transaction.commit();
            } catch (DatasetException | RuntimeException exc) {
                transaction.rollback();
                throw exc;
            }
        }
        if (options.getCompressType() != null) {
            // Compression works through the transaction supplier itself and runs only after the
            // cleanup has been committed.
            new DerbyTrimDatabase(options.getCompressType()).trim(transactionSupplier);
        }
    }

    public String getDatabaseUrl() {
        return databaseProperties.getProperty("hibernate.connection.url");
    }

    /**
     * The folder of an embedded Derby database (the path of "jdbc:derby:path;...").
     */
    public File getDatabaseDirectory() {
        // Example: jdbc:derby:database;create=true gives database, and
        // jdbc:derby:directory:/data/esl;create=true gives /data/esl, because the directory:
        // prefix is dropped.
        String path = StringUtils.substringBefore(StringUtils.substringAfter(getDatabaseUrl(), "jdbc:derby:"), ";");
        return new File(StringUtils.removeStart(path, "directory:"));
    }

    public TransactionSupplier getTransactionSupplier() {
        return transactionSupplier;
    }

    public ConfigurationDataset getConfigurationDataset() {
        return configurationDataset;
    }

    public LabelDetailDataset getLabelDetailDataset() {
        return labelDetailDataset;
    }

    public UpdateStatusDataset getUpdateStatusDataset() {
        return updateStatusDataset;
    }

    public DatabaseSizeStatisticsGenerator getDatabaseStatisticsGenerator() {
        return databaseStatisticsGenerator;
    }

    public DiskSpaceRelatedMaintenanceStrategy getCleanupStrategy() {
        return cleanupStrategy;
    }

    @SuppressWarnings("unchecked")
    public <R> ORMDataset<R> getDataset(Class<R> recordClass) {
        // Returns null for a class not registered in the constructor; the cast relies on each
        // entry's dataset being the one for its key class.
        return (ORMDataset<R>) datasets.get(recordClass);
    }

    public void registerRequestHandler(WebserviceRequestHandler handler) {
        dispatcher.registerRequestHandler(handler);
    }

    /**
     * Stores a setting (a new one as text) and tells the scheduler and the settings in force.
     */
    public void setConfiguration(String key, String value, Transaction<?> transaction) throws Exception {
        Configuration configuration = configurationDataset.getConfiguration(key, transaction);
        if (configuration == null) {
            // A setting that is not yet stored is created with only its key and value.
            configuration = new Configuration();
            configuration.setKey(key);
        }
        configuration.setValue(value);
        configurationDataset.save(configuration, transaction);
        // Config changes at once, before the caller commits, so it keeps the new value even if the
        // caller's transaction later rolls back.
        Config.setValue(key, value);
        // Listeners get the caller's transaction, so their writes commit or roll back together
        // with the setting; an exception from one listener skips the listeners after it.
        for (ConfigurationChangedListener listener : configurationListeners) {
            listener.configurationChanged(key, value, transaction);
        }
    }

    /**
     * Registers a label, making it known (offline, on no access point) when it is new.
     */
    public void registerLabel(LabelRegistration registration, Transaction<?> transaction) throws DatasetException {
        // The registration is saved on every call, but a detail record is added only when none
        // exists for the label id, so existing details are kept.
        getDataset(LabelRegistration.class).save(registration, transaction);
        String labelId = registration.getLabelId().toString();
        if (labelDetailDataset.get(labelId, transaction) == null) {
            labelDetailDataset.save(new LabelDetail(labelId), transaction);
        }
    }

    /**
     * Starts the service scheduler with its jobs and the web service.
     */
    public void start(int port, boolean ssl) throws InitializationException, WebserviceException, DatasetException {
        // Each call builds a new scheduler from the shared datasets, the session factory and this
        // instance.
        serviceScheduler = new ServiceScheduler(updateStatusDataset, configurationDataset, labelInfoHistoryDataset, labelPageContentDataset,
                labelActivePageDataset, batteryReplacementDataset, labelDetailDataset, labelEventDataset, cleanupStrategy, sessionFactory, this,
                null, labelInfoDataset, batteryClassificationCache);
        // From here on, setting changes reach the scheduler.
        configurationListeners.add(serviceScheduler);
        // Only the statistics job gets data: the size statistics generator and the cleanup
        // strategy, stored under that job's keys.
        Map<String, Object> statisticsData = new HashMap<String, Object>();
        statisticsData.put(DatabaseStatisticsJob.KEY_DATABASE_STATISTICS_GENERATOR, databaseStatisticsGenerator);
        statisticsData.put(DatabaseStatisticsJob.KEY_DISK_SPACE_RELATED_STRATEGY, cleanupStrategy);
        // The transaction is used only for job registration and is always rolled back, so nothing
        // done through it is kept.
        Transaction<?> transaction = transactionSupplier.newTransaction();
        try {
            registerJob(DatabaseCleanupJob.class, Collections.emptyMap(), transaction);
            registerJob(DatabaseCompressionJob.class, Collections.emptyMap(), transaction);
            registerJob(DatabaseStatisticsJob.class, statisticsData, transaction);
            registerJob(BatteryClassificationJob.class, Collections.emptyMap(), transaction);
        } finally {
            transaction.rollback();
        }
        // Registered after the scheduler exists, because the handler is given the scheduler.
        registerRequestHandler(new ServiceSchedulingWebserviceRequestHandler(this, serviceScheduler));
        try {
            // Without a bind address, null is passed; with ssl the JVM's default SSLContext is
            // used.
            dispatcher.start(bindAddress != null ? InetAddress.getByName(bindAddress) : null, port, ssl ? SSLContext.getDefault() : null);
        } catch (UnknownHostException | NoSuchAlgorithmException exc) {
            throw new InitializationException(exc, "Could not start web service on %s:%d", bindAddress, port);
        }
    }

    private void registerJob(Class<? extends ESLJob> jobClass, Map<String, Object> data, Transaction<?> transaction) {
        // Setting names come from the job class, so DatabaseCleanupJob reads
        // databaseCleanupJobEnabled and databaseCleanupJobSchedule. The data is copied into a new
        // HashMap, so each job gets its own mutable map even when Collections.emptyMap is passed
        // in.
        String prefix = StringUtils.uncapitalize(jobClass.getSimpleName());
        serviceScheduler.registerJob(new JobConfiguration(jobClass, prefix + "Enabled", prefix + "Schedule"), new HashMap<String, Object>(data), transaction);
    }

    /**
     * The service scheduler, or null before the service is started.
     */
    public ServiceScheduler getServiceScheduler() {
        return serviceScheduler;
    }

    /**
     * Stops the scheduler and the web service and closes the database.
     */
    public synchronized void shutdown() {
        // The flag together with synchronized means that concurrent or repeated calls close
        // everything only once.
        if (shutdown) {
            return;
        }
        shutdown = true;
        // The scheduler is null if start never ran.
        if (serviceScheduler != null) {
            serviceScheduler.shutdown();
        }
        dispatcher.shutdown();
        closeDatabase();
        logger.info("Service shut down");
    }

    private void closeDatabase() {
        // Closing the session factory alone leaves embedded Derby running; a connection with
        // shutdown=true stops that database. Derby reports a successful shutdown by throwing an
        // SQLException, so the exception is only logged. The constructor's failure path uses this
        // method as well.
        sessionFactory.close();
        if (getDatabaseUrl().startsWith("jdbc:derby:")) {
            try {
                DriverManager.getConnection("jdbc:derby:" + StringUtils.substringBefore(StringUtils.substringAfter(getDatabaseUrl(), "jdbc:derby:"), ";")
                        + ";shutdown=true").close();
            } catch (SQLException exc) {
                logger.debug("Database closed: %s", exc.getMessage());
            }
        }
    }
}
