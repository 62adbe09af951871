/*
 * Runs one daemon thread that waits on the soft synchronizer for each slot to prepare, ticks the
 * access point's slot timer, then builds that slot's sync packet and queues it for the
 * transmitter. The one piece of state shared with the transmitter is activeDataAddress: building a
 * data init sets it, and dataTransmissionEnded clears it. While it is set, no further data init is
 * built, and command queries receive that address. Nothing runs until startProcessingThread is
 * called. shutdown stops the synchronizer and then waits a bounded time for the thread to end.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.AccessPoint;
import at.draverel.esl.accesspoint.ProtocolSettings;
import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.SoftSynchronizer;
import at.draverel.esl.accesspoint.command.CommittedDataCommand;
import at.draverel.esl.accesspoint.command.EmptyCommand;
import at.draverel.esl.accesspoint.command.SyncPacket;
import at.draverel.esl.accesspoint.command.TransmissionCommand;
import at.draverel.esl.accesspoint.command.TransmissionCommandFactory;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.core.TransmissionStatistic;
import at.draverel.esl.core.UpdateTaskStatus;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.updatetask.CommandUpdateTask;
import at.draverel.esl.updatetask.DataUpdateTask;
import at.draverel.esl.updatetask.ExternalUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.updatetask.UpdateTask;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.SyncProfile;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Prepares the sync packet of each coming slot, as the soft synchronizer allows, and puts it into
 * the slot pipeline: the access point's slot tick first, then a data transmission if none is
 * running, else up to {@link #COMMANDS_PER_SYNC} commands, highest priority first.
 */
public class TCPSlotPipelineProcessing implements Runnable, Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPSlotPipelineProcessing.class);

    /**
     * Every packet built here carries exactly this many command places: a command list is padded
     * with EmptyCommand, and the invalid, empty and data init creators get the same count.
     */
    public static final int COMMANDS_PER_SYNC = 4;

    /**
     * The array order fixes the query order in both loops, highest priority first.
     */
    private static final TaskPriority[] PRIORITIES = { TaskPriority.HIGH, TaskPriority.DEFAULT, TaskPriority.LOW };

    private final AccessPoint accessPoint;
    private final SlotPipeline slotPipeline;
    private final SoftSynchronizer softSynchronizer;
    private final TransmissionCommandFactory commandFactory = new TransmissionCommandFactory();

    /**
     * The label of the data transmission in progress, null while none runs.
     */
    private volatile Address activeDataAddress;

    /**
     * Volatile so that shutdown, called from another thread, sees the thread that was started;
     * while it stays null, shutdown only stops the synchronizer.
     */
    private volatile Thread thread;

    public TCPSlotPipelineProcessing(AccessPoint accessPoint, SlotPipeline slotPipeline, SoftSynchronizer softSynchronizer) {
        this.accessPoint = accessPoint;
        this.slotPipeline = slotPipeline;
        this.softSynchronizer = softSynchronizer;
    }

    public void startProcessingThread() {
        thread = new Thread(this, "Slot pipeline processing - " + accessPoint.getAccessPointId());
        // A daemon thread does not keep the JVM alive if shutdown is never called.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Told by the transmitter when the running data transmission ended, or on a restart.
     */
    public void dataTransmissionEnded() {
        // After this the next prepared slot may start a new data transmission, and command queries
        // run without an address.
        activeDataAddress = null;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // Blocks until a slot is due; an interrupt surfaces as InterruptedException, which
                // ends the loop.
                SlotId slotId = softSynchronizer.awaitSlotToPrepare();
                DateTime now = DateTime.now();
                // The tick and the packet use the same now, so both see the same time for this
                // slot.
                accessPoint.slotTimerTick(slotId, now);
                slotPipeline.put(createSyncPacket(slotId, now));
            } catch (InterruptedException exc) {
                break;
            } catch (RuntimeException exc) {
                logger.error("%sslot processing failed: %s", accessPoint.getName(), exc.getMessage());
                logger.logException(exc);
            }
        }
        logger.info("%sslot pipeline processing terminated", accessPoint.getName());
    }

    /**
     * Cases are checked in order: sync disabled gives an invalid packet, an empty slot gives an
     * empty packet, a free data path with a ready data task gives a data init, and anything else
     * gives a command list.
     */
    SyncPacket createSyncPacket(SlotId slotId, DateTime now) {
        ProtocolSettings settings = accessPoint.getProtocolSettings();
        SyncProfile syncProfile = settings.getSyncProfile();
        if (!settings.isSyncEnabled()) {
            return SyncPacket.createInvalid(slotId, syncProfile, COMMANDS_PER_SYNC);
        }
        if (slotId.isEmptySlot()) {
            return SyncPacket.createEmpty(slotId, syncProfile, COMMANDS_PER_SYNC);
        }
        // The volatile field is read once so the whole method works with one value, even if
        // dataTransmissionEnded clears it meanwhile.
        Address dataAddress = activeDataAddress;
        if (dataAddress == null) {
            CommittedDataCommand<?> dataCommand = nextDataCommand(slotId, settings, now);
            if (dataCommand != null) {
                // Set before returning so the following slots start no second data transmission
                // until the transmitter reports the end.
                activeDataAddress = dataCommand.getAddress();
                return SyncPacket.createDataInit(slotId, syncProfile, dataCommand, COMMANDS_PER_SYNC);
            }
        }
        List<TransmissionCommand> commands = new ArrayList<>(COMMANDS_PER_SYNC);
        // Example: if HIGH yields 3 commands and DEFAULT has 2, the list takes the 3 HIGH and the
        // first DEFAULT; LOW is never queried because the inner loop's condition is already false.
        for (TaskPriority priority : PRIORITIES) {
            while (commands.size() < COMMANDS_PER_SYNC) {
                CommandUpdateTask updateTask = accessPoint.queryCommandUpdateTask(slotId, priority, dataAddress, now);
                if (updateTask == null) {
                    break;
                }
                TransmissionCommand command = toCommand(updateTask, settings, now);
                // A null command has already been labelled failed by toCommand, so it leaves no
                // gap and the loop queries again.
                if (command != null) {
                    commands.add(command);
                }
            }
        }
        while (commands.size() < COMMANDS_PER_SYNC) {
            commands.add(EmptyCommand.INSTANCE);
        }
        return SyncPacket.createCommandList(slotId, syncProfile, commands).withCorrectCommandType(dataAddress != null);
    }

    /**
     * Queries each priority at most once. A task whose command cannot be built is refused, and the
     * next priority is tried. The result is null when no priority yields a buildable command.
     */
    private CommittedDataCommand<?> nextDataCommand(SlotId slotId, ProtocolSettings settings, DateTime now) {
        for (TaskPriority priority : PRIORITIES) {
            DataUpdateTask updateTask = accessPoint.queryDataUpdateTask(slotId, priority, now);
            if (updateTask != null) {
                markSending(updateTask);
                CommittedDataCommand<?> dataCommand = null;
                try {
                    dataCommand = commandFactory.toDataCommand(updateTask, accessPoint.getKeyForUpdateTask(updateTask),
                            settings.getWirelessConfiguration());
                } catch (RuntimeException exc) {
                    // A build exception is logged and then treated like a null command.
                    logger.error("%scould not build the data command for %s: %s", accessPoint.getName(), updateTask, exc);
                }
                if (dataCommand != null) {
                    return dataCommand;
                }
                refuse(updateTask, now);
            }
        }
        return null;
    }

    private TransmissionCommand toCommand(CommandUpdateTask updateTask, ProtocolSettings settings, DateTime now) {
        markSending(updateTask);
        TransmissionCommand command = commandFactory.toCommand(updateTask, settings.getUsedChannels());
        if (command == null) {
            refuse(updateTask, now);
        }
        return command;
    }

    private void markSending(UpdateTask updateTask) {
        // Only external tasks get the SENDING status; other tasks pass through unchanged.
        if (updateTask instanceof ExternalUpdateTask) {
            ((ExternalUpdateTask) updateTask).changeStatus(UpdateTaskStatus.SENDING, null);
        }
    }

    private void refuse(UpdateTask updateTask, DateTime now) {
        // A refused task ends as ERROR with an unknown error code and a zero time statistic.
        accessPoint.labelUpdateFinished(updateTask, UpdateTaskStatus.ERROR, UpdateError.ERROR_CODE_UNKNOWN, TransmissionStatistic.timeOnly(0), now);
    }

    @Override
    public void shutdown() {
        // The volatile field is read once so the check and the interrupt use the same thread.
        Thread processingThread = thread;
        softSynchronizer.stop();
        if (processingThread != null) {
            processingThread.interrupt();
            try {
                // Waits at most two seconds; the thread is a daemon, so one that has not ended by
                // then does not hold up JVM exit.
                processingThread.join(2000);
            } catch (InterruptedException exc) {
                // Restores the caller's interrupt flag that the catch cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
