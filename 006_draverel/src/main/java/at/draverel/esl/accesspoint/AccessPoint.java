/*
 * Runs one access point's side of the label radio protocol. Each slot tick runs the periodic
 * processing tasks, then schedules rejoin, ping and set-key tasks for the labels the roaming table
 * assigns to that slot, then handles one queued webservice request. Update tasks go into per-slot
 * WaitingUpdateTasks queues and are pulled through queryDataUpdateTask and queryCommandUpdateTask.
 * Results come back through labelUpdateFinished and the join, event, set-key and ping callbacks,
 * which update the per-label LabelStatusStorage and notify the registered listeners. The volatile
 * roaming table is replaced as a whole, by a request or by a timeout, and it drives keys,
 * registration checks and intervals.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.request.AbortUpdateTaskRequest;
import at.draverel.esl.accesspoint.request.AddUpdateTasksRequest;
import at.draverel.esl.accesspoint.request.ClearRoamingTableRequest;
import at.draverel.esl.accesspoint.request.RemoveUpdateTaskRequest;
import at.draverel.esl.accesspoint.request.SetRoamingTableRequest;
import at.draverel.esl.accesspoint.taskqueue.WaitingUpdateTasks;
import at.draverel.esl.admin.platform.AccessPointSystemAttributes;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.esl.core.JoinRequest;
import at.draverel.esl.core.JoinStatus;
import at.draverel.esl.core.LabelEvent;
import at.draverel.esl.core.LabelEventListener;
import at.draverel.esl.core.TransmissionStatistic;
import at.draverel.esl.core.UpdateTaskListener;
import at.draverel.esl.core.UpdateTaskNotifier;
import at.draverel.esl.core.UpdateTaskStatus;
import at.draverel.esl.core.WakeupListener;
import at.draverel.esl.core.WakeupNotifier;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.core.labeltype.LabelTypeMapping;
import at.draverel.esl.core.labeltype.LabelTypeResolver;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.core.security.Pin;
import at.draverel.esl.core.security.Puk;
import at.draverel.esl.firmware.FirmwareLoader;
import at.draverel.esl.roaming.InternalRoamingTable;
import at.draverel.esl.statistic.EventUtilization;
import at.draverel.esl.statistic.JoinRequestUtilization;
import at.draverel.esl.statistic.PacketSlotUtilization;
import at.draverel.esl.statistic.PipelineHazardRate;
import at.draverel.esl.statistic.SyncCommandUtilization;
import at.draverel.esl.statistic.UtilizationSource;
import at.draverel.esl.statistic.UtilizationSourceProvider;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.type.WakeupStatistic;
import at.draverel.esl.updatetask.AuxPageUpdateTask;
import at.draverel.esl.updatetask.CommandUpdateTask;
import at.draverel.esl.updatetask.DataUpdateTask;
import at.draverel.esl.updatetask.EventConfirmUpdateTask;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.FirmwareUpdateTask;
import at.draverel.esl.updatetask.ImageUpdateTask;
import at.draverel.esl.updatetask.InternalPingUpdateTask;
import at.draverel.esl.updatetask.InternalUpdateTask;
import at.draverel.esl.updatetask.JoinUpdateTask;
import at.draverel.esl.updatetask.SetKeyUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.updatetask.UnlockLabelUpdateTask;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.RxMetrics;
import at.draverel.esl.wireless.SyncProfile;
import at.draverel.toolkit.FirmwareVersionProvider;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.encoding.DataEncoding;
import at.draverel.toolkit.encoding.NoEncoding;
import at.draverel.toolkit.encoding.SimpleByteRunLengthEncoding;
import at.draverel.toolkit.file.FileUtils;
import at.draverel.toolkit.firmware.Firmware;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

public class AccessPoint
        implements
        FirmwareVersionProvider,
        AccessPointInterface,
        WakeupNotifier,
        LabelEventNotifier,
        UpdateTaskNotifier,
        RoamingTableNotifier,
        AccessPointEventNotifier,
        LabelTypeResolver,
        InternalUpdateTaskCommit,
        ProtocolSettingsProvider,
        UtilizationSourceProvider
{

    static ESLLogger logger = ESLLogger.getLogger(AccessPoint.class);

    public static final String APPLICATION_NAME = "Acme Access Point";

    public static final String DEVICE_TYPE = "Acme Access Point";

    // Location for uploaded updated firmware
    private static final String UPLOADED_FIRMWARE_NAME = "firmware/fw_upload.xml";

    /**
     * A rejoin is scheduled only when the last committed join is at least this many minutes old
     * and the last join request is at least JOIN_TRY_INTERVAL_IN_MINUTES old.
     */
    private static final int JOIN_INTERVAL_IN_MINUTES = 15;
    /**
     * Minimum gap between two scheduled pings to the same label, checked alongside the roaming
     * table's own ping interval.
     */
    private static final int PING_TRY_INTERVAL_IN_MINUTES = 10;
    private static final int JOIN_TRY_INTERVAL_IN_MINUTES = 10;
    /**
     * Minimum gap between two scheduled set-key tasks to the same label.
     */
    private static final int SET_KEY_TRY_INTERVAL_IN_MINUTES = 10;

    private static final DataEncoding NO_ENCODING = new NoEncoding();

    /**
     * Chosen for image data in prepareTaskImages when the roaming table accepts all labels, or
     * when label type, label features and task all allow compression.
     */
    private static final DataEncoding COMPRESSION_ENCODING = new SimpleByteRunLengthEncoding();

    // Master key to derive initial key.
    private static final Key PRESHARED_MASTER_KEY = Key.generateFromPassphrase("<PRESHARED_MASTER_KEY_PASSPHRASE>");

    /**
     * Source of webservice requests; processWebserviceRequests takes at most one per slot tick.
     */
    private final RequestQueue requestQueue;

    /**
     * Per-label state keyed by address, holding the pending flags (join, ping, event confirm, set
     * key) and timestamps that stop duplicate internal tasks.
     */
    private final LabelStatusStorage labelStatusStorage;

    /**
     * Holds one queue per slot, SlotId.SLOT_COUNT in all. It is built during field initialization
     * and receives this before the constructor body has run.
     */
    private final WaitingUpdateTasks waitingUpdateTasks = new WaitingUpdateTasks(SlotId.SLOT_COUNT, this);

    private final SyncCommandUtilization syncCommandUtilization = new SyncCommandUtilization();

    private final JoinRequestUtilization joinRequestUtilization = new JoinRequestUtilization();

    private final EventUtilization eventUtilization = new EventUtilization();

    private final PacketSlotUtilization packetSlotUtilization = new PacketSlotUtilization();

    private final PipelineHazardRate pipelineHazardRate = new PipelineHazardRate();

    /**
     * Fixed, unmodifiable view over the five utilization counters that updateUtilizations feeds,
     * exposed through getUtilizationSources.
     */
    private final Collection<UtilizationSource> utilizationSources = Collections.unmodifiableCollection(Arrays.asList(
            syncCommandUtilization,
            joinRequestUtilization,
            eventUtilization,
            packetSlotUtilization,
            pipelineHazardRate));

    /**
     * Copy-on-write listener lists let registration and removal happen during a notification loop;
     * a loop already running keeps iterating the snapshot it started with.
     */
    private final List<WakeupListener> wakeupListeners = new CopyOnWriteArrayList<>();

    private final List<LabelEventListener> labelEventListeners = new CopyOnWriteArrayList<>();

    private final List<UpdateTaskListener> updateTaskListeners = new CopyOnWriteArrayList<>();

    private final List<RoamingTableListener> roamingTableListeners = new CopyOnWriteArrayList<>();

    private final List<AccessPointEventListener> accessPointEventListener = new CopyOnWriteArrayList<>();

    /**
     * Plain list that is filled only from the constructor through addProcessingTask and run on
     * every tick by performPeriodicTasks.
     */
    private final List<AccessPointProcessingTask> processingTasks = new ArrayList<>();

    private final AccessPointConfigurationManager configurationManager;

    private final AccessPointSystemAttributes systemAttributes;

    private final AccessPointRuntimeConfiguration runtimeConfiguration;

    // Firmware for the transmitter
    private final Firmware transmitterFirmware;

    private final LabelTypeMapping labelTypeMapping = new LegacyLabelTypeMapping();

    /**
     * Swapped as a whole by setRoamingTable. Every reader goes through this field, so a new table
     * takes effect on the next access.
     */
    private volatile InternalRoamingTable roamingTable;

    private final boolean initiallyOffline;

    /**
     * Set by registerAccessPointUpdateTaskListener. removeUpdateTasks and abortUpdateTasks resolve
     * task ids through it, so those requests need the listener registered first.
     */
    private AccessPointUpdateTasksListener updateTaskListener;

    public AccessPoint(AccessPointConfigurationManager configurationManager,
                       AccessPointSystemAttributes systemAttributes,
                       AccessPointRuntimeConfiguration runtimeConfiguration,
                       RequestQueue requestQueue,
                       boolean initiallyOffline) throws InitializationException {
        // Uses "firmware.xml" as the default firmware file name.
        this(configurationManager, systemAttributes, runtimeConfiguration, requestQueue, initiallyOffline, "firmware.xml");
    }

    public AccessPoint(AccessPointConfigurationManager configurationManager,
                       AccessPointSystemAttributes systemAttributes,
                       AccessPointRuntimeConfiguration runtimeConfiguration,
                       RequestQueue requestQueue,
                       boolean initiallyOffline,
                       String firmwareFile) throws InitializationException {
        this.configurationManager = configurationManager;
        this.requestQueue = requestQueue;
        // Label status storage is keyed by this access point's id from the system attributes.
        this.labelStatusStorage = new LabelStatusStorage(systemAttributes.getId());

        this.systemAttributes = systemAttributes;
        this.runtimeConfiguration = runtimeConfiguration;
        // May be null when neither the uploaded nor the default firmware file can be read or
        // parsed; see loadDefaultFirmware.
        this.transmitterFirmware = loadFirmware(firmwareFile);

        this.initiallyOffline = initiallyOffline;

        // The only built-in periodic task: on the empty slot it logs how many data and command
        // tasks are waiting.
        addProcessingTask(new AccessPointProcessingTask() {

            @Override
            public void run(SlotId slotId, DateTime now) throws Exception {
                if (slotId.isEmptySlot()) {
                    logger.info("%d waiting data update tasks", waitingUpdateTasks.getDataUpdateTaskCount());
                    logger.info("%d waiting command update tasks", waitingUpdateTasks.getCommandUpdateTaskCount());
                }
            }
        });
        // Starts with a default roaming table until a SetRoamingTableRequest replaces it.
        this.roamingTable = new DefaultInternalRoamingTable();
    }

    public String getName() {
        // Yields a log prefix such as "AP 7: " for access point id 7.
        return String.format("AP %d: ", getAccessPointId());
    }

    public Collection<UtilizationSource> getUtilizationSources() {
        return utilizationSources;
    }

    @Override
    public ProtocolSettings getProtocolSettings() {
        int accessPointId = getAccessPointId();
        int protocolId = roamingTable.getProtocoId();
        WirelessConfiguration wirelessConfiguration = configurationManager.getWirelessConfiguration();
        Set<WirelessChannel> usedChannels = roamingTable.getUsedChannels();
        SyncProfile syncProfile = roamingTable.getSyncProfile();
        boolean identifyModeEnabled = runtimeConfiguration.isIdentifyModeEnabled();
        boolean joinForbidden = systemAttributes.isForbidJoin();
        boolean syncEnabled = roamingTable.isValid();
        return new ProtocolSettings(
                accessPointId,
                protocolId,
                syncProfile,
                wirelessConfiguration,
                usedChannels,
                syncEnabled,
                identifyModeEnabled,
                joinForbidden);
    }

    /**
     * Picks the key a data task is sent with. A set-key task always uses the initialization key
     * derived from the label's preshared key and its PIN, even before the label uses security.
     * Image, firmware and aux-page tasks use the per-label communication key, and unlock tasks use
     * the PUK-derived key, but only when the label's status says it uses security. In every other
     * case the result is null.
     */
    public Key getKeyForUpdateTask(DataUpdateTask updateTask) {
        Address labelAddress = updateTask.getAddress();
        if (updateTask instanceof SetKeyUpdateTask) {
            SetKeyUpdateTask setKeyUpdateTask = (SetKeyUpdateTask) updateTask;
            return getInitializationKey(labelAddress, setKeyUpdateTask.getPin());
        }
        if (labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress).useSecurity()) {
            if (updateTask instanceof ImageUpdateTask) {
                return getCommunicationKey(labelAddress);
            }
            if (updateTask instanceof FirmwareUpdateTask) {
                return getCommunicationKey(labelAddress);
            }
            if (updateTask instanceof UnlockLabelUpdateTask) {
                UnlockLabelUpdateTask unlockLabelUpdateTask = (UnlockLabelUpdateTask) updateTask;
                return getUnlockKey(unlockLabelUpdateTask.getPuk());
            }
            if (updateTask instanceof AuxPageUpdateTask) {
                return getCommunicationKey(labelAddress);
            }
        }
        return null;
    }

    private Key getInitializationKey(Address address, Pin pin) {
        // Two-step derivation: master key plus label address gives the preshared key, which is
        // combined with the PIN.
        return Key.deriveFromKeyAndPin(getPresharedKey(address), pin);
    }

    private Key getCommunicationKey(Address labelAddress) {
        // Network key from the current roaming table combined with the label address;
        // createSetKeysForAssignedLabels sends this same key to the label as its network key.
        return Key.deriveFromKeyAndAddress(roamingTable.getKey(), labelAddress);
    }

    private Key getUnlockKey(Puk puk) {
        return Key.deriveFromPuk(puk);
    }

    private Key getPresharedKey(Address labelAddress) {
        return Key.deriveFromKeyAndAddress(PRESHARED_MASTER_KEY, labelAddress);
    }

    public void slotTimerTick(SlotId slotId, DateTime now) {
        // Periodic tasks run before any new tasks are scheduled for this slot.
        performPeriodicTasks(slotId, now);
        // Copies the slot's labels into a new list so the shuffle does not touch the roaming
        // table's collection. The shuffle varies the order in which tasks are queued for these
        // labels from tick to tick.
        List<Address> labelsInCurrentSlot = new ArrayList<>(roamingTable.getAssignedLabelsForSlot(slotId.getId()));
        Collections.shuffle(labelsInCurrentSlot);

        // Order matters. Rejoins are checked first, then pings, then set keys, and each check
        // skips labels whose matching pending flag is already set.
        createRejoinsForAssignedLabels(labelsInCurrentSlot, now);
        createPingsForAssignedLabels(labelsInCurrentSlot, now);
        createSetKeysForAssignedLabels(labelsInCurrentSlot, now);
        // Handles at most one queued webservice request per tick.
        processWebserviceRequests();
    }

    // Gathers data for the utilization of different resources in the communication pipeline
    public void updateUtilizations(int usedSyncCommands, int usedJoinRequests, int usedEvents, int usedPacketSlots, boolean pipelineHazard, boolean transmissionFinished) {
        // Each count goes to its own utilization source. The hazard flag is counted together with
        // whether the transmission finished.
        syncCommandUtilization.countCommands(usedSyncCommands);
        joinRequestUtilization.countJoinRequests(usedJoinRequests);
        eventUtilization.countEvents(usedEvents);
        packetSlotUtilization.countPacketSlots(usedPacketSlots);
        pipelineHazardRate.countPipelineHazard(pipelineHazard, transmissionFinished);
    }

    public void uartError() {
        // Forwards to every AccessPointEventListener as a UART error.
        notifyUartError();
    }

    public void reportProblem(AccessPointProblem problem) {
        notifyProblemDetected(problem);
    }

    /**
     * Only ImageUpdateTask entries are prepared; other external tasks pass through unchanged.
     */
    public void prepareTaskImages(List<ExternalUpdateTask> updateTasks) {
        for (ExternalUpdateTask updateTask : updateTasks) {
            if (updateTask instanceof ImageUpdateTask) {
                ImageUpdateTask imageUpdateTask = (ImageUpdateTask) updateTask;
                Address labelAddress = updateTask.getAddress();
                LabelType labelType = getLabelType(labelAddress);
                LabelFeatures labelFeatures = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress).getLabelFeatures();
                // Compression is chosen when the roaming table accepts all labels, or when label
                // type, label features and task all allow it. For example, a label type that
                // allows compression on a label whose features lack compression support falls back
                // to no encoding, unless accept-all is set.
                DataEncoding encoding = (roamingTable.isAcceptAllLabels() || (labelType.isCompressionAllowed() && labelFeatures.isCompressionSupported() && imageUpdateTask.isCompressionAllowed())) ? COMPRESSION_ENCODING :
                        NO_ENCODING;
                try {
                    imageUpdateTask.prepareCompressedDrivingData(labelType, encoding);
                } catch (SerializeException exc) {
                    // A serialization failure is only logged; the task stays in the list and the
                    // remaining tasks are still prepared.
                    logger.error("%s: Failed to prepare image", updateTask.getAddress());
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
        }
    }

    public void processWebserviceRequests() {
        // A null request means the queue has nothing for this tick.
        Object request = requestQueue.getRequest();
        if (request != null) {
            if (request instanceof AddUpdateTasksRequest) {
                AddUpdateTasksRequest addUpdateTaskRequest = (AddUpdateTasksRequest) request;
                // Adding a batch notifies per task and then once for the whole batch; see
                // addExternalUpdateTasks.
                addExternalUpdateTasks(addUpdateTaskRequest.getUpdateTasks());
            } else {
                if (request instanceof RemoveUpdateTaskRequest) {
                    RemoveUpdateTaskRequest removeUpdateTaskRequest = (RemoveUpdateTaskRequest) request;
                    removeUpdateTasks(removeUpdateTaskRequest.getTaskIds());
                } else {
                    if (request instanceof AbortUpdateTaskRequest) {
                        AbortUpdateTaskRequest abortUpdateTaskRequest = (AbortUpdateTaskRequest) request;
                        abortUpdateTasks(abortUpdateTaskRequest.getTaskIds());
                    } else {
                        if (request instanceof SetRoamingTableRequest) {
                            SetRoamingTableRequest setRoamingTableRequest = (SetRoamingTableRequest) request;
                            setRoamingTable(setRoamingTableRequest.getRoamingTable());
                        } else if (request instanceof ClearRoamingTableRequest) {
                            // A clear request installs a fresh default table, and roaming table
                            // listeners are notified just as for a set request.
                            setRoamingTable(new DefaultInternalRoamingTable());
                        } else {
                            // Unrecognized request types are logged and dropped, not requeued.
                            logger.warn("Ignoring unknown WebserviceExecutionRequest of type %s", request.getClass().getName());
                        }
                    }
                }
            }
        }
    }

    public void processPing(Address labelAddress, Ping ping, RxMetrics rxMetrics) {
        // Pings from addresses that are not labels are ignored.
        if (!labelAddress.isLabel()) {
            return;
        }
        // The storage turns the ping and its reception metrics into a wakeup statistic that wakeup
        // listeners receive.
        WakeupStatistic wakeupStatistic = labelStatusStorage.processPing(labelAddress, ping, rxMetrics);
        notifyReceivedWakeup(wakeupStatistic);
    }

    /**
     * A label that asks to join gets a join task answering it. Registered labels are accepted with
     * the table's used channels; unregistered labels get a rejecting task with an empty channel
     * set.
     */
    public void joinRequested(Address labelAddress, DateTime now) {
        LabelStatusInfo labelStatusInfo = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress);
        if (logger.isDebugEnabled()) {
            logger.debug("Join request from label: %s.", labelAddress.toString());
        }
        // While a join is pending, a repeated request from the same label is dropped without
        // queuing a second join task or notifying listeners.
        if (labelStatusInfo.isJoinPending()) {
            logger.info("Join already pending for label %s", labelAddress);
            return;
        }

        boolean accept = roamingTable.isLabelRegistered(labelAddress);

        Set<WirelessChannel> usedChannels = accept ? roamingTable.getUsedChannels() : Collections.emptySet();
        UpdateTask updateTask = new JoinUpdateTask(labelAddress, accept, usedChannels, now);
        addUpdateTask(updateTask);
        // Marks the join as pending, which also holds off createRejoinsForAssignedLabels for this
        // label until the join commits or fails.
        labelStatusStorage.joinRequested(labelAddress, now);
        // Listeners learn of the request as DISCOVERED now; joinCommitted or joinFailed later
        // reports ACCEPTED, REJECTED or FAILED.
        JoinRequest joinRequest = new JoinRequest(labelAddress, getAccessPointId(), now, JoinStatus.DISCOVERED);
        notifyReceivedJoinRequest(joinRequest);
    }

    public void joinCommitted(Address labelAddress, DateTime now, boolean accept) {
        logger.info("Committed join request from %s", labelAddress);
        // The accept flag comes from the commit and decides whether listeners see ACCEPTED or
        // REJECTED.
        JoinStatus joinStatus = accept ? JoinStatus.ACCEPTED : JoinStatus.REJECTED;
        JoinRequest joinRequest = new JoinRequest(labelAddress, getAccessPointId(), now, joinStatus);
        notifyReceivedJoinRequest(joinRequest);
        // Records the commit time, which the rejoin check compares against
        // JOIN_INTERVAL_IN_MINUTES.
        labelStatusStorage.joinCommitted(labelAddress, now);
    }

    @Override
    public void joinFailed(Address labelAddress, DateTime now) {
        logger.info("Fail join request from %s", labelAddress);
        // Failed join -> notify by sending join request
        JoinRequest joinRequest = new JoinRequest(labelAddress, getAccessPointId(), now, JoinStatus.FAILED);
        notifyReceivedJoinRequest(joinRequest);
        // Clears the pending join, so a later tick can schedule a rejoin again.
        labelStatusStorage.joinFailed(labelAddress);
    }

    /**
     * Queues an event-confirm task for the label and reports the event under a new random id.
     */
    public void eventReceived(Address labelAddress, int type, int data, DateTime now) {
        LabelStatusInfo labelStatusInfo = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress);
        // While a confirm is pending, a further event from the same label is dropped entirely: it
        // is neither confirmed nor reported.
        if (labelStatusInfo.isEventConfirmPending()) {
            logger.info("Event confirm already pending for label %s", labelAddress);
            return;
        }
        EventConfirmUpdateTask updateTask = new EventConfirmUpdateTask(labelAddress, type);
        addUpdateTask(updateTask);
        labelStatusStorage.eventReceived(labelAddress);
        LabelEvent labelEvent = new LabelEvent(UUID.randomUUID(), labelAddress, now, type, data);
        notifyReceivedLabelEvent(labelEvent);
    }

    public void eventCommitted(Address labelAddress, DateTime now) {
        logger.info("Committed event from %s", labelAddress);
        // Clears the pending confirm and then tells label event listeners that the label's event
        // was confirmed.
        labelStatusStorage.eventCommitted(labelAddress);
        notifyReceivedLabelEventConfirm(labelAddress);
    }

    public void eventFailed(Address labelAddress, DateTime now) {
        logger.info("Failed event from %s", labelAddress);
        // Only clears the pending state; listeners get no confirm.
        labelStatusStorage.eventFailed(labelAddress);
    }

    public void setKeyCommitted(Address labelAddress, DateTime now) {
        // A committed set key marks the label's key as set and pushes the updated wakeup statistic
        // to wakeup listeners before the storage records the commit.
        updateLabelKeyStatus(labelAddress, false, now);
        labelStatusStorage.setKeyCommitted(labelAddress, now);
    }

    public void setKeyFailed(Address labelAddress, DateTime now) {
        logger.info("Failed set key from %s", labelAddress);
        // Clears the pending set key, so a new attempt can be scheduled once
        // SET_KEY_TRY_INTERVAL_IN_MINUTES has passed since the last one.
        labelStatusStorage.setKeyFailed(labelAddress, now);
    }

    /**
     * Central completion handler. It is called from outside for finished transmissions and from
     * queryUpdateTask when a task is rejected before sending.
     */
    public void labelUpdateFinished(UpdateTask updateTask, UpdateTaskStatus status, UpdateError updateError, TransmissionStatistic transmissionStatistic, DateTime now) {
        Address labelAddress = updateTask.getAddress();
        if (updateTask instanceof InternalUpdateTask) {

            InternalUpdateTask internalUpdateTask = (InternalUpdateTask) updateTask;
            if (status.isSuccessful()) {
                // The task receives this access point so it can report its outcome back, for
                // instance through joinCommitted or setKeyCommitted.
                internalUpdateTask.taskCommitted(this, now);
            }
            else if (internalUpdateTask.hasRetriesLeft()) {
                // case: failed internal task, retry unless the error clears the retries
                if (updateError != null && updateError.isClearRetries()) {
                    logger.info("Failed task %s to label %s with status %s (error=%s, no retries)", internalUpdateTask
                            .getClass()
                            .getSimpleName(), updateTask.getAddress(), status, updateError);
                    // An error flagged to clear retries ends the task at once, even if retries
                    // remain.
                    internalUpdateTask.taskFailed(this, now);
                }
                else {
                    logger.info("Create retry for %s to label %s with status %s (error=%s, retriesLeft=%d)", internalUpdateTask
                            .getClass()
                            .getSimpleName(), updateTask.getAddress(), status, updateError, internalUpdateTask.getRetriesLeft());
                    // A null error also takes this branch, so the failure is retried. The retry is
                    // queued like a new task, in the slot of the label's address.
                    UpdateTask retryUpdateTask = internalUpdateTask.createRetry();
                    addUpdateTask(retryUpdateTask);
                }
            }
            else {
                // case: failed internal task and no more retries -> task failed
                logger.info("Failed all retries for task %s to label %s with last status %s (error=%s)", internalUpdateTask
                        .getClass()
                        .getSimpleName(), updateTask.getAddress(), status, updateError);
                // All retries are used up, so the task reports failure, which clears its pending
                // flag in the label status storage.
                internalUpdateTask.taskFailed(this, now);
            }
        }
        else if (updateTask instanceof ExternalUpdateTask) {
            // case: external update task -> update its status and notify listeners
            if (updateTask instanceof UnlockLabelUpdateTask && status.isSuccessful()) {
                // A successful unlock marks the label's key as unset, the reverse of
                // setKeyCommitted.
                updateLabelKeyStatus(labelAddress, true, now);
            }
            ExternalUpdateTask externalUpdateTask = (ExternalUpdateTask) updateTask;
            // Canceled tasks keep their CANCELED status; a later transmission result does not
            // overwrite it or notify listeners again.
            if (!externalUpdateTask.isCanceled()) {
                externalUpdateTask.changeStatus(status, updateError, transmissionStatistic);
                notifyUpdateTaskChanged(externalUpdateTask);
            }
        }
    }

    public LabelType getLabelType(Address labelAddress) {
        // The roaming table's type wins; otherwise the legacy mapping derives the type from the
        // label's hardware address.
        LabelType labelType = roamingTable.getLabelType(labelAddress);
        return labelType != null ? labelType : labelTypeMapping.getTypeForLabelId(labelAddress.getHardwareAddress());
    }

    public Firmware getFirmware() {
        return transmitterFirmware;
    }

    public boolean isNewFirmwareAvailable(Version currentFirmwareVersion) {
        // Without loaded firmware no update is ever offered.
        return transmitterFirmware != null ? transmitterFirmware.getVersion().isNewer(currentFirmwareVersion) : false;
    }

    @Override
    public Version getFirmwareVersion() {
        return runtimeConfiguration.getFirmwareVersion();
    }

    public void setFirmwareVersion(Version firmwareVersion) {
        runtimeConfiguration.setFirmwareVersion(firmwareVersion);
    }

    public Version getSoftwareVersion() {
        return runtimeConfiguration.getInfo().getVersion();
    }

    @Override
    public int getAccessPointId() {
        return systemAttributes.getId();
    }

    /**
     * tasksAdded fires once per batch, after each task has been queued and announced on its own.
     * It fires even for an empty batch.
     */
    private void addExternalUpdateTasks(Collection<? extends ExternalUpdateTask> updateTasks) {
        for (ExternalUpdateTask updateTask : updateTasks) {
            addExternalUpdateTask(updateTask);
        }
        notifyTasksAdded();
    }

    private void addExternalUpdateTask(ExternalUpdateTask updateTask) {
        addUpdateTask(updateTask);
        notifyUpdateTaskAdded(updateTask);
    }

    /**
     * Every task, internal or external, goes to the queue of the slot encoded in its label
     * address. The label's known features are passed along so the queue can take them into
     * account.
     */
    private void addUpdateTask(UpdateTask updateTask) {
        Address labelAddress = updateTask.getAddress();
        int slotId = labelAddress.getSlot();
        LabelFeatures labelFeatures = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress).getLabelFeatures();
        if (logger.isDebugEnabled()) {
            logger.debug("Adding %s to label with %s with features %s", updateTask.getClass().getSimpleName(), labelAddress, labelFeatures);
        }
        waitingUpdateTasks.addUpdateTask(slotId, updateTask, labelFeatures);
    }

    private void setRoamingTable(InternalRoamingTable roamingTable) {
        // Assigned before listeners are notified, so listeners reading through this access point
        // already see the new table.
        this.roamingTable = roamingTable;
        notifyRoamingTableChanged(roamingTable);
    }

    public DataUpdateTask queryDataUpdateTask(SlotId slotId, TaskPriority priority, DateTime now) {
        // The current roaming table's wakeup profile is passed to the queue lookup, and the result
        // is then filtered by queryUpdateTask.
        return queryUpdateTask(waitingUpdateTasks.queryDataUpdateTask(slotId, priority, roamingTable.getSyncProfile().getWakeupProfile()), now);
    }

    public CommandUpdateTask queryCommandUpdateTask(SlotId slotId, TaskPriority priority, Address blockedLabelAddress, DateTime now) {
        // The blocked label address is passed through to the queue lookup unchanged.
        return queryUpdateTask(waitingUpdateTasks.queryCommandUpdateTask(slotId, priority, blockedLabelAddress, roamingTable.getSyncProfile()
                .getWakeupProfile()), now);
    }

    /**
     * Filters a task just taken from a queue. A null result tells the caller to send nothing for
     * this query, even when the task was rejected rather than missing.
     */
    private <T extends UpdateTask> T queryUpdateTask(T updateTask, DateTime now) {
        if (updateTask == null) {
            return null;
        }
        if (updateTask instanceof ExternalUpdateTask) {
            ExternalUpdateTask externalUpdateTask = (ExternalUpdateTask) updateTask;
            // Finished tasks, which include aborted ones, are dropped here. abortUpdateTask leaves
            // them in the queue, so this is where they leave it.
            if (externalUpdateTask.isFinished()) {
                if (externalUpdateTask.isCanceled()) {
                    logger.info("Update task %s to label %s was canceled", externalUpdateTask.getTaskId(), externalUpdateTask.getAddress());
                }
                else {
                    logger.error("Update task %s to label %s has unexpected status %s", externalUpdateTask.getTaskId(), externalUpdateTask
                            .getAddress(), externalUpdateTask.getStatus());
                }
                return null;
            }
            // Do not query external tasks if encryption is required and key is unset
            if (roamingTable.isEncryptionRequired() && labelStatusStorage.getOrCreateLabelStatusInfo(updateTask.getAddress())
                    .isKeyUnset()) {
                // Rejected tasks are completed through labelUpdateFinished with a time-only
                // statistic, so listeners see an error status rather than a task that never
                // finishes.
                TransmissionStatistic transmissionStatistic = TransmissionStatistic.timeOnly(59);
                labelUpdateFinished(updateTask, UpdateTaskStatus.ERROR, UpdateError.ERROR_CODE_AUTHENTICATION_FAILED, transmissionStatistic, now);
                return null;
            }
        }
        // With accept-all set, the registration check is skipped for every task.
        if (updateTask.isRegistrationRequired() && !roamingTable.isAcceptAllLabels() && !roamingTable.isLabelRegistered(updateTask
                .getAddress())) {
            TransmissionStatistic transmissionStatistic = TransmissionStatistic.timeOnly(59);
            labelUpdateFinished(updateTask, UpdateTaskStatus.ERROR, UpdateError.ERROR_CODE_UNREGISTERED, transmissionStatistic, now);
            return null;
        }
        return updateTask;
    }

    private void removeUpdateTasks(Collection<UUID> taskIds) {
        // Resolves ids through the listener set in registerAccessPointUpdateTaskListener; each id
        // that cannot be found arrives as a null entry.
        List<ExternalUpdateTask> updateTasks = updateTaskListener.getUpdateTasks(taskIds);
        logger.info("Removing %d tasks", updateTasks.size());
        for (ExternalUpdateTask updateTask : updateTasks) {
            removeUpdateTask(updateTask);
        }
    }

    private void removeUpdateTask(ExternalUpdateTask updateTask) {
        if (updateTask != null) {
            // Only finished tasks can be removed, and removal only notifies listeners; queue
            // contents are not touched.
            if (updateTask.isFinished()) {
                logger.info("Removing update task %s in status %s", updateTask.getTaskId(), updateTask.getStatus());
                notifyUpdateTaskRemoved(updateTask);
            }
            else {
                logger.info("Failed to remove update task %s in status %s", updateTask.getTaskId(), updateTask.getStatus());
            }
        }
        else {
            logger.info("Failed to remove update task: Task not found");
        }
    }

    private void abortUpdateTasks(Collection<UUID> taskIds) {
        // Same id resolution as removeUpdateTasks, so the same listener must be registered.
        List<ExternalUpdateTask> updateTasks = updateTaskListener.getUpdateTasks(taskIds);
        logger.info("Aborting %d tasks", updateTasks.size());
        for (ExternalUpdateTask updateTask : updateTasks) {
            abortUpdateTask(updateTask);
        }
    }

    /**
     * Only waiting tasks can be aborted. The queue entry is left in place, and queryUpdateTask
     * logs and skips finished or canceled tasks when they are polled. A null entry means the id was
     * not found by the update task listener.
     */
    private void abortUpdateTask(ExternalUpdateTask updateTask) {
        if (updateTask == null) {
            logger.info("Failed to abort update task: Task not found");
        }
        else if (updateTask.isWaiting()) {
            logger.info("Aborting update task %s", updateTask.getTaskId());
            // Status changes only from waiting to canceled, and listeners are notified at once;
            // the queue entry is dropped later by queryUpdateTask.
            updateTask.changeStatus(UpdateTaskStatus.CANCELED, null);
            notifyUpdateTaskChanged(updateTask);
        }
        else {
            logger.info("Failed to abort update task %s in status %s", updateTask.getTaskId(), updateTask.getStatus());
        }
    }

    public void shutdown() {
        // Only logs; no listeners, queues or tables are released here.
        logger.info("Access point terminated");
    }

    public void registerWakeupListener(WakeupListener listener) {
        wakeupListeners.add(listener);
    }

    public void unregisterWakeupListener(WakeupListener listener) {
        wakeupListeners.remove(listener);
    }

    @Override
    public void registerLabelEventListener(LabelEventListener listener) {
        labelEventListeners.add(listener);
    }

    @Override
    public void unregisterLabelEventListener(LabelEventListener labelEventListener) {
        labelEventListeners.remove(labelEventListener);
    }

    public void registerUpdateTaskListener(UpdateTaskListener listener) {
        updateTaskListeners.add(listener);
    }

    public void unregisterUpdateTaskListener(UpdateTaskListener listener) {
        updateTaskListeners.remove(listener);
    }

    @Override
    public void registerRoamingTableListener(RoamingTableListener roamingTableListener) {
        roamingTableListeners.add(roamingTableListener);
    }

    @Override
    public void unregisterRoamingTableListener(RoamingTableListener roamingTableListener) {
        roamingTableListeners.remove(roamingTableListener);
    }

    @Override
    public void registerAccessPointEventListener(AccessPointEventListener listener) {
        accessPointEventListener.add(listener);
    }

    @Override
    public void unregisterAccessPointEventListener(AccessPointEventListener listener) {
        accessPointEventListener.remove(listener);
    }

    public void notifyReceivedWakeup(WakeupStatistic wakeupStatistic) {
        for (WakeupListener listener : wakeupListeners) {
            listener.receivedWakeup(wakeupStatistic);
        }
    }

    public void notifyReceivedJoinRequest(JoinRequest joinRequest) {
        // Join request notifications go to the wakeup listeners, not to a separate join listener
        // list.
        for (WakeupListener listener : wakeupListeners) {
            listener.receivedJoinRequest(joinRequest);
        }
    }

    private void notifyReceivedLabelEvent(LabelEvent labelEvent) {
        for (LabelEventListener listener : labelEventListeners) {
            listener.receivedLabelEvent(labelEvent);
        }
    }

    private void notifyReceivedLabelEventConfirm(Address labelAddress) {
        for (LabelEventListener listener : labelEventListeners) {
            listener.receivedEventConfirm(labelAddress);
        }
    }

    private void notifyUpdateTaskAdded(ExternalUpdateTask updateTask) {
        for (UpdateTaskListener listener : updateTaskListeners) {
            listener.updateTaskAdded(updateTask);
        }
    }

    private void notifyUpdateTaskChanged(ExternalUpdateTask updateTask) {
        for (UpdateTaskListener listener : updateTaskListeners) {
            listener.updateTaskChanged(updateTask);
        }
    }

    private void notifyUpdateTaskRemoved(ExternalUpdateTask updateTask) {
        for (UpdateTaskListener listener : updateTaskListeners) {
            listener.updateTaskRemoved(updateTask);
        }
    }

    private void notifyRoamingTableChanged(InternalRoamingTable roamingTable) {
        for (RoamingTableListener roamingTableListener : roamingTableListeners) {
            roamingTableListener.roamingTableChanged(roamingTable);
        }
    }

    private void notifyTasksAdded() {
        for (AccessPointEventListener listener : accessPointEventListener) {
            listener.tasksAdded();
        }
    }

    private void notifyProblemDetected(AccessPointProblem problem) {
        for (AccessPointEventListener listener : accessPointEventListener) {
            listener.problemDetected(problem);
        }
    }

    private void notifyUartError() {
        for (AccessPointEventListener listener : accessPointEventListener) {
            listener.uartError();
        }
    }

    public void performPeriodicTasks(SlotId slotId, DateTime now)
    {
        // An exception from one processing task is logged, and the remaining tasks still run on
        // this tick.
        for (AccessPointProcessingTask task : processingTasks) {
            try {
                task.run(slotId, now);
            } catch (Exception exc) {
                logger.error(exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }

    public void timeoutRoamingTable(DateTime now) {
        // Only a valid table can time out. A timed-out table is replaced by a default one and
        // roaming table listeners are notified.
        if (roamingTable.isValid() && roamingTable.isTimedOut(now)) {
            logger.info("Roaming table from %s timed out.", roamingTable.getRemoteHostAddress());
            setRoamingTable(new DefaultInternalRoamingTable());
        }
    }

    private void addProcessingTask(AccessPointProcessingTask task) {
        processingTasks.add(task);
    }

    private void updateLabelKeyStatus(Address labelAddress, boolean keyUnset, DateTime now) {
        logger.info("Setting keyUnset for label %s to %b", labelAddress, keyUnset);
        // The storage returns the updated wakeup statistic, which is pushed to wakeup listeners so
        // they see the key state change.
        WakeupStatistic wakeupStatistic = labelStatusStorage.markKeyUnset(labelAddress, keyUnset);
        notifyReceivedWakeup(wakeupStatistic);
    }

    private void createPingsForAssignedLabels(Iterable<Address> labelsInCurrentSlot, DateTime now) {
        for (Address labelAddress : labelsInCurrentSlot) {
            LabelStatusInfo labelStatusInfo = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress);
            if (!labelStatusInfo.isPingPending()) { // no ping pending
                // Example: with a roaming table ping interval of 60, a last reply 75 minutes ago
                // and a last request 12 minutes ago, a ping is scheduled. With a last request 8
                // minutes ago, the label waits for a later tick.
                if (labelStatusInfo.getMinutesSinceLastPingReply(now).getMinutes() >= roamingTable.getPingIntervalInMinutes() && labelStatusInfo
                        .getMinutesSinceLastPingRequest(now)
                        .getMinutes() >= PING_TRY_INTERVAL_IN_MINUTES) { // no ping reply within the ping interval, no ping requested within last 10 min
                    logger.info("Scheduling ping on label %s", labelAddress);
                    UpdateTask updateTask = new InternalPingUpdateTask(labelAddress);
                    addUpdateTask(updateTask);
                    // Records the request time and marks the ping pending, so later ticks skip
                    // this label until the ping finishes.
                    labelStatusStorage.pingRequestScheduled(labelAddress, now);
                }
            }
        }
    }

    private void createRejoinsForAssignedLabels(Iterable<Address> labelsInCurrentSlot, DateTime now) {
        // Read once before the loop, so all rejoins in this tick carry the same channel set.
        Set<WirelessChannel> usedChannels = roamingTable.getUsedChannels();
        for (Address labelAddress : labelsInCurrentSlot) {
            LabelStatusInfo labelStatusInfo = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress);
            if (!labelStatusInfo.isJoinPending()) { // no join pending
                // Example: last committed join 20 minutes ago and last join request 11 minutes ago
                // schedules a rejoin. A commit only 14 minutes ago does not.
                if (labelStatusInfo.getMinutesSinceLastJoinCommit(now).getMinutes() >= JOIN_INTERVAL_IN_MINUTES && labelStatusInfo
                        .getMinutesSinceLastJoinRequest(now)
                        .getMinutes() >= JOIN_TRY_INTERVAL_IN_MINUTES) { // neither committed join last 15 min, nor attempted rejoin last 10 min
                    logger.info("Scheduling rejoin on label %s", labelAddress);
                    // Rejoins are always sent as accepted, with no registration check here.
                    // queryUpdateTask may still reject them if the task type requires
                    // registration.
                    UpdateTask updateTask = new JoinUpdateTask(labelAddress, true, usedChannels, now);
                    addUpdateTask(updateTask);
                    labelStatusStorage.joinRequested(labelAddress, now); // disables rejoins until jointask commit or fail
                    JoinRequest joinRequest = new JoinRequest(labelAddress, getAccessPointId(), now, JoinStatus.REJOINED);
                    notifyReceivedJoinRequest(joinRequest);
                }
            }
        }
    }

    /**
     * A set-key task is scheduled only when the roaming table holds a non-empty network key and a
     * PIN for the label, the label supports security and can receive a key, and at least
     * SET_KEY_TRY_INTERVAL_IN_MINUTES have passed since the last set key.
     */
    private void createSetKeysForAssignedLabels(Iterable<Address> labelsInCurrentSlot, DateTime now) {
        for (Address labelAddress : labelsInCurrentSlot) {
            LabelStatusInfo labelStatusInfo = labelStatusStorage.getOrCreateLabelStatusInfo(labelAddress);
            if (!labelStatusInfo.isSetKeyPending()) { // no set key pending
                WakeupStatistic wakeupStatistic = labelStatusInfo.getWakeupStatistic();
                LabelFeatures labelFeatures = labelStatusInfo.getLabelFeatures();
                logger.info("Checking security status for label %s: securitySupported=%b; keyUnset=%b; keysNotProgrammed=%b; hasPin=%b; hasNetworkKey=%b", labelAddress, labelFeatures
                        .isSecuritySupported(), wakeupStatistic
                        .isKeyUnset(), wakeupStatistic.areKeysNotProgrammed(), roamingTable.hasPin(labelAddress), roamingTable.hasKey());
                Key key = roamingTable.getKey();
                Pin pin = roamingTable.getPin(labelAddress);
                // For example, a table with a network key but no PIN for this label gives false,
                // and no set-key task is created.
                boolean validSecurityConfiguration = key != null && !key.isEmptyKey() && pin != null;
                // valid network key and label pin, label can receive a key and no key was sent within the last 10 min
                if (validSecurityConfiguration && labelFeatures.isSecuritySupported() && wakeupStatistic.canReceiveKey() && labelStatusInfo
                        .getMinutesSinceLastSetKey(now)
                        .getMinutes() >= SET_KEY_TRY_INTERVAL_IN_MINUTES) { // last key sent 10 or more minutes ago
                    logger.info("Scheduling set key on label %s", labelAddress);
                    Key communicationKey = getCommunicationKey(labelAddress); // communication key is sent as network key
                    UpdateTask updateTask = new SetKeyUpdateTask(labelAddress, pin, communicationKey);
                    addUpdateTask(updateTask);
                    labelStatusStorage.setKeyScheduled(labelAddress); // disables further key set until commit or fail
                }
            }
        }
    }

    /**
     * An uploaded firmware file takes priority over the default one. It is rebuilt from its image
     * with the boolean constructor argument true and is deleted in the finally block whether it
     * loaded or not, so it is read at most once. On any read or parse failure the default file is
     * loaded instead.
     */
    private Firmware loadFirmware(String firmwareFile) throws InitializationException {
        final File uploadedFirmware = new File(UPLOADED_FIRMWARE_NAME);
        if (uploadedFirmware.exists()) {
            try {

                Firmware firmware = loadFirmwareWithName(UPLOADED_FIRMWARE_NAME);

                firmware = new Firmware(firmware.getFirmwareImage(), true);
                return firmware;
            } catch (IOException exc) {
                logger.warn("Failed to read custom transmitter firmware image file");
            } catch (SerializeException exc) {
                logger.warn("Failed to parse custom transmitter firmware image file");
            } finally {
                FileUtils.deleteQuietly(uploadedFirmware);
            }
        }

        return loadDefaultFirmware(firmwareFile);
    }

    /**
     * Read and parse failures are logged and give null rather than an exception. A default
     * firmware whose force-update flag is set is still returned, with only a warning logged.
     */
    private Firmware loadDefaultFirmware(String firmwareFile) throws InitializationException {
        try {
            final Firmware defaultFirmware = loadFirmwareWithName(firmwareFile);
            if (defaultFirmware.getForceUpdateFlag()) {
                logger.warn("Default firmware with force update flag found");
            }
            return defaultFirmware;
        } catch (IOException exc) {
            logger.warn("Failed to read default transmitter firmware image file");
        } catch (SerializeException exc) {
            logger.warn("Failed to parse default transmitter firmware image file");
        }
        return null;
    }

    private Firmware loadFirmwareWithName(String firmwareName) throws InitializationException, SerializeException, IOException {
        // A new loader is created for each load; nothing is cached between calls.
        FirmwareLoader firmwareLoader = new FirmwareLoader();
        return firmwareLoader.loadFirmware(firmwareName);
    }

    public void pingFailed(Address labelAddress, DateTime now) {
        // Only the label status storage is updated; no listener is notified.
        labelStatusStorage.pingFailed(labelAddress);
    }

    public boolean isInitiallyOffline() {
        return initiallyOffline;
    }

    /**
     * Stores the listener for task-id lookups and also registers it as an ordinary update task
     * listener, so it receives the same added, changed and removed notifications as the others.
     */
    public void registerAccessPointUpdateTaskListener(AccessPointUpdateTasksListener updateTasksListener) {
        updateTaskListener = updateTasksListener;
        registerUpdateTaskListener(updateTaskListener);
    }
}
