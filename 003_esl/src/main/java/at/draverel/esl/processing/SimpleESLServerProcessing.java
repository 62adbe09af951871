/*
 * Runs label processing against a remote label server rather than against access points directly.
 * A repeating task, driven by a reload runner, does one run per cycle: it polls the server's
 * service status, reloads the access point and configuration datasets, reads label infos, applies
 * queued aborts and then dispatches buffered tasks. The access point records delivered through
 * recordsModified create or remove one SimpleAccessPointUpdateTaskGenerator per access point id.
 * Tasks from addTasks or taskGenerated wait in waitingTasks, grouped by retry count. They are
 * routed through labelMapping (label id to access point id) to the matching generator, or become
 * error tasks when no generator exists for that id. Generator events reach the outside through the
 * copy-on-write listener sets.
 */
package at.draverel.esl.processing;

import at.draverel.esl.accesspoint.AccessPointReplyCallback;
import at.draverel.esl.accesspoint.AccessPointService;
import at.draverel.esl.accesspoint.AccessPointServiceStatus;
import at.draverel.esl.core.AbstractESLProcessing;
import at.draverel.esl.core.DefaultReloadRunner;
import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.esl.core.JoinRequest;
import at.draverel.esl.core.LabelEvent;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.ReloadRunner;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.core.ServiceStatus;
import at.draverel.esl.core.TasksSubmittedNotify;
import at.draverel.esl.core.UpdateTaskListener;
import at.draverel.esl.core.UpdateTaskStatus;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.DatasetModifiedListener;
import at.draverel.esl.persistence.WebserviceDatasetRegistry;
import at.draverel.esl.persistence.dataset.IndexedDataset;
import at.draverel.esl.persistence.query.QueryRestriction;
import at.draverel.esl.persistence.query.QueryResult;
import at.draverel.esl.persistence.record.AccessPointInfo;
import at.draverel.esl.persistence.record.Configuration;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.service.ServiceClient;
import at.draverel.esl.tasks.AbortRequest;
import at.draverel.esl.tasks.ErrorTask;
import at.draverel.esl.tasks.Task;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.type.Transaction;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.type.WakeupStatistic;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.updatetask.UpdateTaskFactory;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.Abortable;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Version of the ESL Processing (see {@link SimpleESLProcessing}), that works with ESL Server.
 */
public class SimpleESLServerProcessing extends AbstractESLProcessing implements AccessPointReplyCallback, DatasetModifiedListener<AccessPointInfo>, TasksSubmittedNotify,
        UpdateTaskGenerator, AddTaskListener, TaskErrorListener, UpdateTaskListener {

    static ESLLogger logger = ESLLogger.getLogger(SimpleESLServerProcessing.class);
    private ServiceClient serviceClient;
    private boolean runInBackground;

    /**
     * A limit of 0 or less means the processing task runs without limit.
     * currentProcessingIteration counts only the runs that actually executed their steps.
     */
    private int maxProcessingIterations = 0;
    private int currentProcessingIteration = 0;

    /**
     * Set from the server configuration entry named pingLabelsIntervalInMinutes. It stays 0 until
     * such an entry has been read.
     */
    private int currentPingIntervalInMinutes;

    private boolean sendAcceptAllLabels = false;

    /**
     * Maps each label to the access point id last reported for it in the label infos. Entries are
     * overwritten on each run but never removed, so a label that is no longer reported keeps its
     * old access point.
     */
    private Map<LabelId, Integer> labelMapping = new HashMap<>();
    /**
     * Holds one generator per access point id. It is a concurrent map because isFinished,
     * getWaitingTasks and getTaskForTaskId iterate it while updateAccessPointServices adds and
     * removes entries.
     */
    private Map<Integer, SimpleAccessPointUpdateTaskGenerator> accessPoints = new ConcurrentHashMap<>();
    private IndexedDataset<AccessPointInfo> accessPointDataset;
    private IndexedDataset<Configuration> serverConfigurationDataset;
    /**
     * Buffers tasks by retry count, with key 0 holding fresh tasks from addTasks. The map stays
     * null until the first tasks arrive. Inserts, and removals of a group, happen under
     * synchronized(this).
     */
    private Map<Integer, List<Task>> waitingTasks;
    /**
     * Starts out true. Once it is false, isFinished ignores the buffered tasks and depends only on
     * the generators.
     */
    private boolean runWithoutTasks = true;

    /**
     * Becomes true after the first recordsModified call. Until then buffered tasks and aborts are
     * held back, so tasks are not turned into error tasks just because no generators exist yet.
     */
    private boolean accessPointRecordsQueried = false;

    /**
     * Used only by generateErrorTasks, to build the update task that goes with each error task.
     */
    private UpdateTaskFactory updateTaskFactory;

    /**
     * The listener sets are copy-on-write, so listeners can be registered or removed while a
     * notification loop iterates them.
     */
    private Set<UpdateTaskListener> updateTaskListeners = new CopyOnWriteArraySet<UpdateTaskListener>();
    private Set<ServiceStatusListener> serviceStatusListeners = new CopyOnWriteArraySet<ServiceStatusListener>();
    private Set<AddTaskListener> addTaskListeners = new CopyOnWriteArraySet<AddTaskListener>();
    private Set<TaskErrorListener> taskErrorListeners = new CopyOnWriteArraySet<TaskErrorListener>();
    private Set<TaskAbortedListener> taskAbortedListeners = new CopyOnWriteArraySet<TaskAbortedListener>();
    private Set<LabelInfoListener> labelInfoListeners = new CopyOnWriteArraySet<LabelInfoListener>();

    /**
     * Holds task UUIDs queued by abortTasks(Collection). The processing task consumes them once
     * access point records are known.
     */
    private Collection<UUID> tasksToAbort = new CopyOnWriteArraySet<>();

    /**
     * Creates a new instance of this class.
     *
     * @param host                   the hostname of the ESL Server
     * @param port                   the port of the ESL Server
     * @param useSSL                 use SSL to communicate with the ESL Server?
     * @param username               the username for the ESL Server
     * @param password               the password for the ESL Server
     * @param maxProcessingIterations the maximum number of processing iterations, or 0 or less for no limit
     * @param runInBackground        determines if the processing runs in a background thread or in the
     *                               current thread
     * @param sendAcceptAllLabels    passed on to the processing of each Access Point
     * @throws InitializationException if the ESL Processing initialization fails
     */
    public SimpleESLServerProcessing(String host, int port, boolean useSSL, String username, String password, int maxProcessingIterations, boolean runInBackground,
                                     boolean sendAcceptAllLabels) throws InitializationException {
        // A value of 0 or less disables the iteration limit. setProcessingIterations can change it
        // later.
        this.maxProcessingIterations = maxProcessingIterations;

        this.updateTaskFactory = new UpdateTaskFactory(new UpdateImageFactory(), true);

        this.serviceClient = new ServiceClient(host, port, useSSL);
        this.serviceClient.setCredentials(username, password);
        this.runInBackground = runInBackground;
        this.sendAcceptAllLabels = sendAcceptAllLabels;

        // Both datasets are read through the service client's HTTP client. This instance listens
        // to the access point dataset, so recordsModified receives its records.
        final WebserviceDatasetRegistry datasetRegistry = new WebserviceDatasetRegistry(this.serviceClient.getHttpServiceClient());
        this.accessPointDataset = datasetRegistry.registerDataset(AccessPointInfo.class);
        this.accessPointDataset.addDatasetModifiedListener(this);

        this.serverConfigurationDataset = datasetRegistry.registerDataset(Configuration.class);
    }

    @Override
    public void start() {
        // start may run only once. A second call finds the task created by the first call and
        // throws.
        if (this.hasProcessingTasks()) {
            throw new IllegalStateException("Processing already started");
        }

        this.createProcessingTasks();

        // The same runner type either runs on a background thread or blocks the calling thread for
        // as long as it runs.
        if (this.runInBackground) {
            ReloadRunner.startInBackground(new DefaultReloadRunner(this, 5000L), true);
        } else {
            ReloadRunner.startInCurrentThread(new DefaultReloadRunner(this, 5000L));
        }
    }

    private void createProcessingTasks() {

        // This is the single task executed on every cycle. Each step sits in its own try block, so
        // a failure in one step is logged and the remaining steps still run.
        this.addProcessingTask(new ESLProcessingTask() {

            @Override
            public void run() throws Exception {

                try {
                    // With a maximum of 3, runs 0, 1 and 2 do the work. Every later run passes
                    // through without doing anything.
                    if (maxProcessingIterations <= 0 || currentProcessingIteration < maxProcessingIterations) {
                        try {
                            serviceClient.queryServiceStatus();
                            notifyServiceStatusReceived(serviceClient.getServiceStatus());
                        } catch (final Exception exc) {
                            logger.warn("Error processing service status: %s", exc.getMessage());
                            logger.logExceptionIfDebugEnabled(exc);
                        }

                        // The run waits for the reload to finish, so generators created from the
                        // new records exist before addWaitingTasks routes tasks later in the same
                        // run.
                        try {
                            final Abortable abortable = accessPointDataset.reload();
                            abortable.waitUntilFinished();
                        } catch (final Exception exc) {
                            logger.warn("Error processing access points: %s", exc.getMessage());
                            logger.logExceptionIfDebugEnabled(exc);
                        }

                        try {
                            // The reload has to complete before processServerConfiguration reads
                            // its records.
                            final Abortable abortable = serverConfigurationDataset.reload();
                            abortable.waitUntilFinished();
                            processServerConfiguration();
                        } catch (final Exception exc) {
                            logger.warn("Error processing server configuration: %s", exc.getMessage());
                            logger.logExceptionIfDebugEnabled(exc);
                        }

                        try {
                            // Reading label infos here refreshes labelMapping before the dispatch
                            // below depends on it.
                            processLabelInfoList(serviceClient.queryLabelInfo());
                        } catch (final Exception exc) {
                            logger.warn("Error processing labels: %s", exc.getMessage());
                            logger.logExceptionIfDebugEnabled(exc);
                        }

                        // Aborts are applied before new tasks are dispatched, so they reach the
                        // tasks already held by the generators. Both steps wait until the first
                        // access point records have arrived.
                        if (accessPointRecordsQueried) {
                            if (!tasksToAbort.isEmpty()) {
                                SimpleESLServerProcessing.this.abortTasks();
                            }
                            addWaitingTasks();
                        }
                        // The counter still advances when an individual step has failed, because
                        // those failures are caught inside the run.
                        currentProcessingIteration++;
                    }
                } catch (Exception exc) {
                    logger.warn("Error during processing: %s", exc.getMessage());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        });
    }

    private void abortTasks() {
        // A snapshot is taken so that UUIDs queued while the loop runs stay in tasksToAbort for
        // the next run. removeAll then drops only the UUIDs from the snapshot. Every generator
        // receives the whole snapshot.
        final Collection<UUID> queuedAborts = new ArrayList<>(tasksToAbort);
        for (SimpleAccessPointUpdateTaskGenerator accessPoint : accessPoints.values()) {
            accessPoint.abortTasks(queuedAborts);
        }
        tasksToAbort.removeAll(queuedAborts);
    }

    /**
     * Processes the server configuration.
     *
     * @throws DatasetException if the server configuration could not be read from the ESL Server
     */
    protected void processServerConfiguration() throws DatasetException {
        // An unpaged query returns every configuration record.
        final QueryResult<Configuration> queryResult = this.serverConfigurationDataset
                .getDefaultQuery().getResult(QueryRestriction.newUnpagedQuery());
        final Collection<Configuration> configurationEntries = queryResult.getRecords();
        for (final Configuration configuration : configurationEntries) {
            // The first entry with this name wins and ends the search. If no entry matches, the
            // previous interval is kept. A non-numeric value throws NumberFormatException, which
            // the processing task catches and logs.
            if (configuration.getName().equals("pingLabelsIntervalInMinutes")) {
                this.currentPingIntervalInMinutes = Integer.valueOf(configuration.getValue());
                return;
            }
        }
    }

    /**
     * Updates all Access Points with the given Access Point info data destined to this service.
     *
     * @param newAccessPointInfos a collection of {@link AccessPointInfo} objects
     */
    protected void updateAccessPointServices(Collection<AccessPointInfo> newAccessPointInfos) {
        // Records without an access point id are skipped. If an id appears twice, the later record
        // wins in this map.
        final Map<Integer, AccessPointInfo> accessPointInfos = new HashMap<Integer, AccessPointInfo>();
        for (final AccessPointInfo accessPointInfo : newAccessPointInfos) {
            final Integer accessPointId = accessPointInfo.getAccessPointId();
            if (accessPointId != null) {
                accessPointInfos.put(accessPointId, accessPointInfo);
            }
        }
        // Generators whose id is no longer in the records are removed before new ones are created.
        this.removeAccessPointsNotInDataset(accessPointInfos);
        for (final AccessPointInfo accessPointInfo : newAccessPointInfos) {
            final Integer accessPointId = accessPointInfo.getAccessPointId();
            // A generator is created only for ids that do not have one yet. An existing generator
            // is kept as it is, even if the address or status of its record has changed.
            if (accessPointId != null && !this.accessPoints.containsKey(accessPointId)) {
                // Only records that are online or offline get a new generator. Records in any
                // other state are skipped.
                if (accessPointInfo.isOffline() || accessPointInfo.isOnline()) {
                    try {
                        final ServiceAddress serviceAddress = ServiceAddress.fromString(accessPointInfo.getAddress());
                        // The generator connects to the connection string parsed from the record's
                        // address. It also receives this processing's sendAcceptAllLabels flag.
                        final SimpleAccessPointUpdateTaskGenerator simpleAccessPointUpdateTaskGenerator = new SimpleAccessPointUpdateTaskGenerator(serviceAddress.getConnectionString(), 0, true, sendAcceptAllLabels);
                        // This instance registers itself on the generator, so the generator's
                        // update task, add and error events are relayed through this class's
                        // listener sets.
                        simpleAccessPointUpdateTaskGenerator.registerUpdateTaskListener(this);
                        simpleAccessPointUpdateTaskGenerator.registerAddTaskListener(this);
                        simpleAccessPointUpdateTaskGenerator.registerTaskErrorListener(this);
                        simpleAccessPointUpdateTaskGenerator.start();
                        // The id is stored only after a successful start. After a
                        // MalformedURLException or InitializationException nothing is stored, and
                        // the id is tried again on the next call.
                        this.accessPoints.put(accessPointId, simpleAccessPointUpdateTaskGenerator);

                    } catch (final MalformedURLException exc) {
                        logger.warn("Could not create service address for address %s",
                                accessPointInfo.getAddress());
                        logger.logExceptionIfDebugEnabled(exc);
                    } catch (final InitializationException exc) {
                        logger.warn("Could not create Access Point processing for Access Point %d",
                                accessPointId);
                        logger.logExceptionIfDebugEnabled(exc);
                    }
                }
            }
        }
    }

    /**
     * Removes all ESL Access Point objects from this processing that are not in the Map provided as the
     * parameter.
     *
     * @param accessPointInfos a map of {@link AccessPointInfo} objects
     */
    private void removeAccessPointsNotInDataset(Map<Integer, AccessPointInfo> accessPointInfos) {
        // Ids are collected first and removed afterwards, in a separate loop.
        final List<Integer> accessPointsToRemove = new ArrayList<Integer>();
        for (final Integer accessPointId : this.accessPoints.keySet()) {
            if (!accessPointInfos.containsKey(accessPointId)) {
                accessPointsToRemove.add(accessPointId);
            }
        }
        Collection<Task> waitingTasks = new ArrayList<Task>();
        for (final Integer accessPointId : accessPointsToRemove) {
            waitingTasks.addAll(this.removeAccessPointProcessing(accessPointId));
        }
        // The waiting tasks of all removed generators are reported to the abort listeners in one
        // notification. Nothing is sent when there are none.
        if (waitingTasks.size() > 0) {
            this.notifyTasksAborted(waitingTasks);
        }
    }

    /**
     * Removes an ESL Access Point object from this processing.
     *
     * @param accessPointId the id of the Access Point to remove
     * @return a collection of waiting tasks or an empty collection if there are none at this point
     */
    private Collection<Task> removeAccessPointProcessing(Integer accessPointId) {
        logger.info("Removing Access Point %d from processing", accessPointId);
        final SimpleAccessPointUpdateTaskGenerator updateTaskGenerator = this.accessPoints.get(accessPointId);
        if (updateTaskGenerator != null) {
            // The waiting tasks are read before shutdown and then returned to the caller, which
            // reports them as aborted.
            Collection<Task> waitingTasks = updateTaskGenerator.getWaitingTasks();
            updateTaskGenerator.shutdown();
            this.accessPoints.remove(accessPointId);
            return waitingTasks;
        }
        // An id without a generator contributes no tasks.
        return Collections.emptyList();
    }

    /**
     * Processes the label infos received from the ESL Server.
     *
     * @param labelInfoList a collection of label infos
     */
    protected void processLabelInfoList(Collection<LabelInfo> labelInfoList) {
        Collection<WakeupStatistic> wakeupStatistics = new ArrayList<WakeupStatistic>();
        for (final LabelInfo labelInfo : labelInfoList) {
            // The label's access point is recorded for every info, whether or not its wakeup
            // details are complete.
            this.labelMapping.put(labelInfo.toLabelId(), labelInfo.getAccessPointId());
            // A full wakeup statistic with a count of 1 is built only when all eight optional
            // fields are present. It uses the wakeup time as both of its time values. Otherwise
            // only the address and 0 are passed.
            if (labelInfo.getWakeupTime() != null &&
                    labelInfo.getFirmwareVersion() != null &&
                    labelInfo.getSyncQuality() != null &&
                    labelInfo.getPowerStatus() != null &&
                    labelInfo.getCurrentPage() != null &&
                    labelInfo.getLabelErrors() != null &&
                    labelInfo.getRssi() != null &&
                    labelInfo.getLqi() != null) {
                wakeupStatistics.add(new WakeupStatistic(labelInfo.toAddress(), labelInfo.getAccessPointId().intValue(), 1L,
                        labelInfo.getWakeupTime(), labelInfo.getWakeupTime(), labelInfo.getFirmwareVersion(),
                        labelInfo.getSyncQuality(), labelInfo.getPowerStatus(), false, false,
                        labelInfo.getCurrentPage(), labelInfo.getLabelErrors(), labelInfo.getRssi(), labelInfo.getLqi()));
            } else {
                wakeupStatistics.add(new WakeupStatistic(labelInfo.toAddress(), 0));
            }
        }
        // Wakeup statistics go out first. The label info listeners then receive the unmodified
        // input collection.
        processWakeupStatistics(wakeupStatistics);
        for (final LabelInfoListener listener : this.labelInfoListeners) {
            listener.receivedLabelInfos(labelInfoList);
        }
    }

    @Override
    public void registerLabelInfoListener(LabelInfoListener listener) {
        this.labelInfoListeners.add(listener);
    }

    @Override
    public void unregisterLabelInfoListener(LabelInfoListener listener) {
        this.labelInfoListeners.remove(listener);
    }

    public void notifyLabelInfo(LabelInfo labelInfo) {
        // A single label info is wrapped in a one-element list, so listeners receive the same
        // collection type as from processLabelInfoList.
        final Collection<LabelInfo> labelInfos = Collections.singletonList(labelInfo);
        for (LabelInfoListener listener : this.labelInfoListeners) {
            listener.receivedLabelInfos(labelInfos);
        }
    }

    @Override
    public void processServiceStatus(final AccessPointService accessPointService, final AccessPointServiceStatus serviceStatus) {
        // Access point status is passed to the same listeners as the server status polled by the
        // processing task.
        this.notifyServiceStatusReceived(serviceStatus.getServiceStatus());
    }

    @Override
    public void processWakeupStatistics(Collection<WakeupStatistic> receivedWakeupStatistics) {
        // Each statistic is forwarded on its own through the inherited notifyReceivedWakeup.
        for (WakeupStatistic wakeupStatistic : receivedWakeupStatistics) {
            this.notifyReceivedWakeup(wakeupStatistic);
        }
    }

    /**
     * These callbacks do nothing in this processing mode.
     */
    @Override
    public void processJoinRequests(Collection<JoinRequest> joinRequests) {}

    @Override
    public void failedToQueryAccessPoint(AccessPointService accessPointService) {}

    @Override
    public void processUpdateTasks(int accessPointId, Collection<UpdateTask> receivedUpdateTasks) throws DatasetException {}

    @Override
    public void processTask(Transaction transaction, Task task) throws DatasetException, SerializeException {}

    @Override
    public void processErrorTask(Transaction transaction, ErrorTask task) throws DatasetException, SerializeException {}

    @Override
    public void shutdown() {
        // Generators are shut down before the inherited shutdown.
        this.runWithoutTasks = false;
        for (SimpleAccessPointUpdateTaskGenerator updateTaskGenerator : this.accessPoints.values()) {
            updateTaskGenerator.shutdown();
        }
        super.shutdown();
    }

    @Override
    public void tasksSubmitted(Transaction transaction, int taskCount) {}

    @Override
    public synchronized void addTasks(Collection<? extends Task> tasks) {
        // The buffer is created lazily on the first tasks. The method is synchronized, so it does
        // not interleave with taskGenerated or with the group removal in addWaitingTasks.
        if (this.waitingTasks == null) {
            this.waitingTasks = new ConcurrentHashMap<Integer, List<Task>>();
        }
        // New tasks go into group 0. addWaitingTasks hands this group to the generators' addTasks
        // instead of taskGenerated.
        Integer value = new Integer(0);
        if (!this.waitingTasks.containsKey(value)) {
            this.waitingTasks.put(value, new ArrayList<>());
        }
        this.waitingTasks.get(value).addAll(tasks);
    }

    private void notifyServiceStatusReceived(ServiceStatus serviceStatus) {
        for (ServiceStatusListener listener : this.serviceStatusListeners) {
            listener.notifyServiceStatus(serviceStatus);
        }
    }

    private void addWaitingTasks() {
        if (this.waitingTasks != null) {
            // Groups are iterated over the concurrent map's key set. A group added while the loop
            // runs may or may not be reached in this run.
            for (final Integer retryCount : this.waitingTasks.keySet()) {
                final List<Task> groupTasks;
                synchronized (this) {
                    // The whole group is removed under the lock. Concurrent adds then create a
                    // fresh list instead of appending to the one being dispatched.
                    groupTasks = this.waitingTasks.remove(retryCount);
                }
                final Map<Integer, List<Task>> taskMap = this.distributeTasksToAccessPoints(groupTasks);
                List<Integer> accessPointsNotInList = new ArrayList<>();
                for (final Integer accessPointId : taskMap.keySet()) {
                    if (this.accessPoints.containsKey(accessPointId)) {
                        // Retry count 0 goes to the generator's addTasks. Higher counts go to
                        // taskGenerated with their count and are also reported to the add
                        // listeners.
                        if (retryCount == 0) {
                            this.accessPoints.get(accessPointId).addTasks(taskMap.get(accessPointId));
                        } else {
                            this.accessPoints.get(accessPointId).taskGenerated(taskMap.get(accessPointId), retryCount);
                            this.notifyAddTaskListener(taskMap.get(accessPointId), retryCount);
                        }
                    } else {
                        // This includes the key -1 used for unmapped labels. Example: label A is
                        // mapped to access point 3, which has a generator, and label B has no
                        // mapping. That gives {3:[A], -1:[B]}: A goes to generator 3, and B
                        // becomes an error task.
                        accessPointsNotInList.add(accessPointId);
                    }
                }
                if (accessPointsNotInList.size() > 0) {
                    this.generateErrorTasks(accessPointsNotInList, taskMap);
                }
            }
            // Every group was taken out of the map before being handed to a generator or turned
            // into error tasks, so no task is dispatched twice.
        }
    }

    private void notifyAddTaskListener(Collection<? extends Task> tasks, Integer retryCount) {
        for (AddTaskListener listener : this.addTaskListeners) {
            listener.taskAdded(tasks, retryCount);
        }
    }

    @Override
    public boolean isFinished() {
        // Examples of the result: when runWithoutTasks is false, only the generators decide. When
        // it is true and the buffer has never been created, the result is false. When it is true
        // and every group has been dispatched, the result is true if every generator is finished.
        // With no generators, only this first value counts.
        boolean requested = (!this.runWithoutTasks || (this.waitingTasks != null && this.waitingTasks.size() == 0));
        for (SimpleAccessPointUpdateTaskGenerator updateTaskGenerator : this.accessPoints.values()) {
            requested = requested && updateTaskGenerator.isFinished();
        }
        return requested;
    }

    private Map<Integer, List<Task>> distributeTasksToAccessPoints(Collection<? extends Task> tasks) {
        final Map<Integer, List<Task>> taskMap = new HashMap<Integer, List<Task>>();
        for (final Task task : tasks) {
            // A task whose label has no known access point is grouped under -1. Tasks keep their
            // input order within each list.
            Integer accessPointId = this.labelMapping.get(task.getLabelId());
            if (accessPointId == null) {
                accessPointId = -1;
            }
            if (!taskMap.containsKey(accessPointId)) {
                taskMap.put(accessPointId, new ArrayList<Task>());
            }
            taskMap.get(accessPointId).add(task);
        }
        return taskMap;
    }

    private void notifyTasksAborted(Collection<Task> tasks) {
        for (TaskAbortedListener listener : this.taskAbortedListeners) {
            listener.tasksAborted(tasks);
        }
    }

    @Override
    public void taskGenerated(Collection<? extends Task> tasks, int retryCount) {
        // Tasks are queued under their retry count and dispatched on the next run. The add
        // listeners are notified after the lock has been released.
        synchronized (this) {
            if (this.waitingTasks == null) {
                this.waitingTasks = new ConcurrentHashMap<Integer, List<Task>>();
            }
            if (!this.waitingTasks.containsKey(retryCount)) {
                this.waitingTasks.put(retryCount, new ArrayList<Task>());
            }
            this.waitingTasks.get(retryCount).addAll(tasks);
        }
        this.notifyAddTaskListener(tasks, retryCount);
    }

    private void generateErrorTasks(List<Integer> accessPointsNotInList, Map<Integer, List<Task>> taskMap) {
        for (Integer accessPointId : accessPointsNotInList) {
            logger.info("Access Point %s not configured. Setting tasks to error.", accessPointId);
            Collection<Task> taskList = taskMap.get(accessPointId);
            for (Task task : taskList) {
                // Each task gets a new error task with ERROR_CODE_UNKNOWN and an update task with
                // a fresh random UUID. The update task is set to ERROR before this class's error
                // listeners are notified.
                ErrorTask errorTask = new ErrorTask(task, UpdateError.ERROR_CODE_UNKNOWN);
                UUID taskId = UUID.randomUUID();
                UpdateTask updateTask = SimpleESLProcessing.convertToUpdateTask(task, taskId, updateTaskFactory);
                updateTask.changeStatus(UpdateTaskStatus.ERROR, errorTask.getUpdateError());
                notifyErrorTaskAdded(errorTask, updateTask);
            }
        }
    }

    @Override
    public void registerUpdateTaskListener(UpdateTaskListener listener) {
        this.updateTaskListeners.add(listener);
    }

    @Override
    public void unregisterUpdateTaskListener(UpdateTaskListener listener) {
        this.updateTaskListeners.remove(listener);
    }

    @Override
    public int getCurrentPingIntervalInMinutes() {
        return this.currentPingIntervalInMinutes;
    }

    @Override
    public Collection<Task> getWaitingTasks() {
        // The result is a HashSet, so a task held both in the buffer and by a generator appears
        // only once. The lock is held only while the buffer is copied.
        Collection<Task> currentWaitingTasks = new HashSet<>();
        synchronized (this) {
            if (this.waitingTasks != null) {
                for (List<Task> taskList : waitingTasks.values()) {
                    currentWaitingTasks.addAll(taskList);
                }
            }
        }
        for (SimpleAccessPointUpdateTaskGenerator updateTaskGenerator : this.accessPoints.values()) {
            currentWaitingTasks.addAll(updateTaskGenerator.getWaitingTasks());
        }
        return currentWaitingTasks;
    }

    /**
     * The roaming and access point maintenance settings that follow only log a message in this
     * mode.
     */
    @Override
    public void setLabelsForSendingRoamingTable(List<Address> addresses, boolean forceSendRoamingTable) {
        logger.info("Not supported in this mode: setLabelsForSendingRoamingTable");
    }

    @Override
    public void removeAllLabelsFromAccessPoint() {
        logger.info("Not supported in this mode: removeAllLabelsFromAccessPoint");
    }

    @Override
    public void removeAllWaitingTasksFromAccessPoint() {
        logger.info("Not supported in this mode: removeAllWaitingTasksFromAccessPoint");
    }

    @Override
    public void setPingIntervalInMinutes(int pingIntervalInMinutes) {
        logger.info("Not supported in this mode: setPingIntervalInMinutes");
    }

    @Override
    public void setRoamingValidTimeInMinutes(int roamingValidTimeInMinutes) {
        logger.info("Not supported in this mode: setRoamingValidTimeInMinutes");
    }

    /**
     * Scheduling and abort requests are ignored here. Aborts take effect only through
     * abortTasks(Collection).
     */
    @Override
    public void scheduleTask(Transaction transaction, Task task) {

    }

    @Override
    public void scheduleAbortRequest(AbortRequest abortRequest) {

    }

    @Override
    public void processAbortRequest(AbortRequest abortRequest) {

    }

    @Override
    public Task getTaskForTaskId(UUID taskId) {
        // Only the generators are searched, so a task still in waitingTasks is not found. The
        // first match is returned, or null when no generator knows the id.
        for (SimpleAccessPointUpdateTaskGenerator updateTaskGenerator : this.accessPoints.values()) {
            Task task = updateTaskGenerator.getTaskForTaskId(taskId);
            if (task != null) {
                return task;
            }
        }
        return null;
    }

    @Override
    public void updateTaskAdded(UpdateTask updateTask) {
        // Update task events from each generator are relayed to every registered update task
        // listener.
        if (this.updateTaskListeners != null) {
            for (UpdateTaskListener listener : this.updateTaskListeners) {
                listener.updateTaskAdded(updateTask);
            }
        }
    }

    @Override
    public void updateTaskChanged(UpdateTask updateTask) {
        if (this.updateTaskListeners != null) {
            for (UpdateTaskListener listener : this.updateTaskListeners) {
                listener.updateTaskChanged(updateTask);
            }
        }
    }

    @Override
    public void updateTaskRemoved(UpdateTask updateTask) {
        if (this.updateTaskListeners != null) {
            for (UpdateTaskListener listener : this.updateTaskListeners) {
                listener.updateTaskRemoved(updateTask);
            }
        }
    }

    @Override
    public void notifyErrorTaskAdded(ErrorTask errorTask, UpdateTask updateTask) {
        if (this.taskErrorListeners != null) {
            for (TaskErrorListener listener : this.taskErrorListeners) {
                listener.notifyErrorTaskAdded(errorTask, updateTask);
            }
        }
    }

    @Override
    public void taskAdded(Collection<? extends Task> tasks, int retryCount) {}

    @Override
    public void setRunWithoutTasks(boolean runWithoutTasks) {
        this.runWithoutTasks = runWithoutTasks;
    }

    @Override
    public void recordsModified(Collection<AccessPointInfo> records) {
        // The generators are updated before the flag is set, so the first dispatch already sees
        // them.
        this.updateAccessPointServices(records);
        this.accessPointRecordsQueried = true;
    }

    @Override
    public void unregisterServiceStatusListener(ServiceStatusListener serviceStatusListener) {
        this.serviceStatusListeners.remove(serviceStatusListener);
    }

    @Override
    public void registerServiceStatusListener(ServiceStatusListener serviceStatusListener) {
        this.serviceStatusListeners.add(serviceStatusListener);
    }

    @Override
    public void unregisterAddTaskListener(AddTaskListener addTaskListener) {
        this.addTaskListeners.remove(addTaskListener);
    }

    @Override
    public void registerAddTaskListener(AddTaskListener addTaskListener) {
        this.addTaskListeners.add(addTaskListener);
    }

    @Override
    public void unregisterTaskErrorListener(TaskErrorListener taskErrorListener) {
        this.taskErrorListeners.remove(taskErrorListener);
    }

    @Override
    public void registerTaskErrorListener(TaskErrorListener taskErrorListener) {
        this.taskErrorListeners.add(taskErrorListener);
    }

    @Override
    public void unregisterTaskAbortedListener(TaskAbortedListener taskAbortedListener) {
        this.taskAbortedListeners.remove(taskAbortedListener);
    }

    @Override
    public void registerTaskAbortedListener(TaskAbortedListener taskAbortedListener) {
        this.taskAbortedListeners.add(taskAbortedListener);
    }

    @Override
    public void setProcessingIterations(int processingIterations) {
        // The iteration counter is not reset. Lowering the limit to or below the number of runs
        // already done stops further work.
        this.maxProcessingIterations = processingIterations;
    }

    @Override
    public void processLabelEvents(final int accessPointId, final Collection<LabelEvent> labelEvents) {
    }

    @Override
    public void abortTasks(Collection<UUID> uuids) {
        // The UUIDs are only queued here. They take effect on the next processing run after access
        // point records are known.
        this.tasksToAbort.addAll(uuids);
    }

}
