/*
 * Moves the slot traffic between the slot pipeline and the daemon connection. Each REPLY packet
 * goes through acceptReplies. Every slot reply is settled by processReply, recorded as
 * lastRepliedSlot and reported to the synchronizer. An optional restart follows, and then
 * sendPreparedSyncs drains the pipeline, encoding and forwarding only the sync for the expected
 * next slot and recording it in sentSyncs. Every task outcome goes to
 * accessPoint.labelUpdateFinished, and every data transmission end also calls
 * slotPipelineProcessing.dataTransmissionEnded. The public entry points synchronize on the
 * instance, which guards the slot counters and maps. Nothing is sent or processed until
 * reinitializeAndRestart has set nextSlotToSend.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.AccessPoint;
import at.draverel.esl.accesspoint.AccessPointConnectionManager;
import at.draverel.esl.accesspoint.ProtocolSettings;
import at.draverel.esl.accesspoint.ProtocolSettingsProvider;
import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.SlotIdReaderStrategy;
import at.draverel.esl.accesspoint.SoftSynchronizer;
import at.draverel.esl.accesspoint.TransmissionStatus;
import at.draverel.esl.accesspoint.command.AbstractPingCommand;
import at.draverel.esl.accesspoint.command.ChannelMask;
import at.draverel.esl.accesspoint.command.CommittedCommand;
import at.draverel.esl.accesspoint.command.CommittedDataCommand;
import at.draverel.esl.accesspoint.command.SyncCommandType;
import at.draverel.esl.accesspoint.command.SyncPacket;
import at.draverel.esl.accesspoint.command.TransmissionCommand;
import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.accesspoint.taskqueue.ActiveDataCommand;
import at.draverel.esl.accesspoint.taskqueue.SlotPipeline;
import at.draverel.esl.core.TransmissionStatistic;
import at.draverel.esl.core.UpdateTaskStatus;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.thinap.ExternalConstants;
import at.draverel.esl.type.UpdateError;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.Reply;
import at.draverel.esl.wireless.RxMetrics;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPPacket;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.ThinAPPacketIdentifier;
import at.draverel.toolkit.tcp.thinap.ThinAPReplyPacket;
import at.draverel.toolkit.tcp.thinap.ThinAPUpdatePacket;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Carries the slot traffic over the slot channel to the communication daemon. It sends the
 * prepared sync packets as ThinAP SYNC packets and turns the daemon's REPLY packets into task
 * results, pings, join requests and events.
 * <p>
 * Sync of a slot (the sync data of a SYNC packet, one slot per packet): flags byte (bit 0 sync
 * valid, bit 1 join requests allowed, bit 2 events allowed, bit 3 identify mode), sync command
 * type id, slot id (word), access point id (word), protocol id, sync profile id, used channel mask (word), command count,
 * the commands (TransmissionCommand.writeCommand); a data init adds the data command
 * (writeCommand, writeKey) and sends its data bytes as the slot's data block.
 * <p>
 * Reply of a slot: status byte (bits 0..2 the {@link TransmissionStatus} of the running data
 * transmission), data packets sent in the slot, command reply count, per command an answered flag,
 * RSSI (signed), LQI and the four reply bytes; join request count and their addresses; event count
 * and per event the address, type byte and data word.
 */
public class TCPWirelessTransmitter implements PacketDestinationStrategy, Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPWirelessTransmitter.class);

    /**
     * Bits of the flags byte, combined with OR in toThinAPSync; for example, a valid sync that
     * allows events and nothing else gives 0x05.
     */
    static final int FLAG_SYNC_VALID = 0x01;
    static final int FLAG_JOIN_ALLOWED = 0x02;
    static final int FLAG_EVENTS_ALLOWED = 0x04;
    static final int FLAG_IDENTIFY_MODE = 0x08;

    private final SlotPipeline slotPipeline;
    private final TCPSlotPipelineProcessing slotPipelineProcessing;
    private final SoftSynchronizer softSynchronizer;
    private final AccessPoint accessPoint;
    private final int apId;
    private final AccessPointConnectionManager connectionManager;
    private final ProtocolSettingsProvider protocolSettingsProvider;
    private final SlotIdReaderStrategy slotIdReaderStrategy;
    private final AccessPointSettingsReceiver settingsReceiver;

    /**
     * Follows the running data transmission across slots and, for each reply, reports the current
     * command or a hazard.
     */
    private final ActiveCommandLogicThinAP activeCommandLogic = new ActiveCommandLogicThinAP();
    /**
     * Data transmissions that have been sent and not yet finished, keyed by command id.
     */
    private final Map<UUID, ActiveDataCommand> activeDataCommands = new HashMap<>();

    /**
     * Sent sync packets waiting for their reply, in slot order.
     */
    private final Map<SlotId, SentSync> sentSyncs = new LinkedHashMap<>();

    /**
     * Null until the first restart, which is what isStarted and acceptReplies test; each sync sent
     * or dropped for this slot advances it with next().
     */
    private SlotId nextSlotToSend;

    /**
     * Null after a restart, so isPast then treats no slot as past.
     */
    private SlotId lastRepliedSlot;

    /**
     * Goes into the restart byte of the first SYNC frame sent after a restart.
     */
    private boolean restartPending;

    public TCPWirelessTransmitter(SlotPipeline slotPipeline, TCPSlotPipelineProcessing slotPipelineProcessing, SoftSynchronizer softSynchronizer,
            AccessPoint accessPoint, int apId, AccessPointConnectionManager connectionManager, ProtocolSettingsProvider protocolSettingsProvider,
            SlotIdReaderStrategy slotIdReaderStrategy, AccessPointSettingsReceiver settingsReceiver) {
        this.slotPipeline = slotPipeline;
        this.slotPipelineProcessing = slotPipelineProcessing;
        this.softSynchronizer = softSynchronizer;
        this.accessPoint = accessPoint;
        this.apId = apId;
        this.connectionManager = connectionManager;
        this.protocolSettingsProvider = protocolSettingsProvider;
        this.slotIdReaderStrategy = slotIdReaderStrategy;
        this.settingsReceiver = settingsReceiver;
    }

    public int getApId() {
        return apId;
    }

    /**
     * Starts the slot traffic anew at the given slot, after the handshake or when the daemon
     * restarts its slots. Whatever was prepared or sent before fails.
     */
    public synchronized void reinitializeAndRestart(SlotId initialSlot) {
        logger.info("AP %d: starting slot transmission at slot %s", apId, initialSlot);
        DateTime now = DateTime.now();
        // Syncs still waiting in the pipeline fail first.
        for (SyncPacket syncPacket = slotPipeline.poll(); syncPacket != null; syncPacket = slotPipeline.poll()) {
            failSync(syncPacket, now);
        }
        // This runs before activeDataCommands is cleared, so failSync skips a sent data init that
        // is already active; the loop below reports it exactly once.
        for (SentSync sentSync : sentSyncs.values()) {
            failSync(sentSync.syncPacket, now);
        }
        sentSyncs.clear();
        // Each running data transmission ends as failed through finishData, which also frees the
        // processing's data path.
        for (ActiveDataCommand activeDataCommand : activeDataCommands.values()) {
            finishData(activeDataCommand, false, now);
        }
        activeDataCommands.clear();
        activeCommandLogic.reset();
        // Called directly as well, so the data path is freed even when no data command was active.
        slotPipelineProcessing.dataTransmissionEnded();
        nextSlotToSend = initialSlot;
        lastRepliedSlot = null;
        restartPending = true;
        softSynchronizer.restart(initialSlot);
    }

    @Override
    public synchronized void accept(TCPPacket packet) {
        if (packet instanceof ThinAPReplyPacket) {
            acceptReplies((ThinAPReplyPacket) packet, true);
        } else if (packet instanceof ThinAPUpdatePacket) {
            short channel = ((ThinAPUpdatePacket) packet).getChannel();
            // A negative channel id means no channel, passed on as null.
            settingsReceiver.updateChannel(channel < 0 ? null : WirelessChannel.getFromId(channel));
        } else {
            logger.warn("AP %d: ignoring binary packet %s", apId, packet.getClass().getSimpleName());
        }
    }

    /**
     * Takes the slot replies of a REPLY packet once the slot traffic has started; the prepared
     * syncs go out when send is set.
     */
    protected synchronized void acceptReplies(ThinAPReplyPacket replyPacket, boolean send) {
        // Replies that arrive before the first restart are dropped.
        if (nextSlotToSend == null) {
            return;
        }
        for (int index = 0; index < replyPacket.getSlotReplyCount(); index++) {
            // The strategy derives each slot id from the packet's first slot id and the reply
            // index.
            SlotId slotId = slotIdReaderStrategy.readSlotId(replyPacket.getFirstSlotId(), index);
            processReply(slotId, replyPacket.getReplyDataByIdx(index));
            lastRepliedSlot = slotId;
            softSynchronizer.slotReplied(slotId);
        }
        // The restart comes after all replies of the packet are settled; it then fails whatever is
        // still pending.
        if (replyPacket.isRestartSlotSet()) {
            reinitializeAndRestart(slotIdReaderStrategy.readSlotId(replyPacket.getRestartSlotId(), 0));
        }
        // With send false only the replies are taken, and the pipeline is left untouched.
        if (send) {
            sendPreparedSyncs();
        }
    }

    protected synchronized boolean isStarted() {
        return nextSlotToSend != null;
    }

    private void sendPreparedSyncs() {
        DateTime now = DateTime.now();
        for (SyncPacket syncPacket = slotPipeline.poll(); syncPacket != null; syncPacket = slotPipeline.poll()) {
            // Only the expected next slot goes out. A sync for another slot, or for a slot that
            // isPast reports, fails instead.
            if (!syncPacket.getSlotId().equals(nextSlotToSend) || isPast(syncPacket.getSlotId())) {
                // prepared before a restart, or its slot has passed already
                failSync(syncPacket, now);
                // Advances only when the dropped sync was the expected slot; a sync for another
                // slot leaves the counter where it is.
                if (syncPacket.getSlotId().equals(nextSlotToSend)) {
                    nextSlotToSend = nextSlotToSend.next();
                }
                continue;
            }
            try {
                byte[] frame = toThinAPSync(syncPacket, protocolSettingsProvider.getProtocolSettings(), restartPending);
                connectionManager.forwardMessage(frame, frame.length, apId);
                // Cleared only after a successful forward, so an encode or forward failure keeps
                // the restart flag for the next sync.
                restartPending = false;
                sentSyncs.put(syncPacket.getSlotId(), new SentSync(syncPacket, now));
                // A data init becomes active only once its frame has gone out.
                if (syncPacket.getCommandType().isDataInit()) {
                    ActiveDataCommand activeDataCommand = new ActiveDataCommand(syncPacket.getSlotId(), syncPacket.getDataCommand(), now);
                    activeDataCommands.put(activeDataCommand.getCommandId(), activeDataCommand);
                    activeCommandLogic.add(activeDataCommand);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("AP %d: sent %s", apId, syncPacket);
                }
            } catch (IOException exc) {
                logger.error("AP %d: could not encode %s: %s", apId, syncPacket, exc.getMessage());
                failSync(syncPacket, now);
            }
            // Advances after a failed encode as well, so that slot is consumed.
            nextSlotToSend = nextSlotToSend.next();
        }
    }

    /**
     * A slot counts as past when the last replied slot is less than half the slot ring ahead of
     * it. Example: with lastRepliedSlot 10, slot 8 gives 2 and slot 10 gives 0, both past; slot 12
     * gives SLOT_COUNT - 2, which for any ring larger than 4 is not past.
     */
    private boolean isPast(SlotId slotId) {
        return lastRepliedSlot != null && Math.floorMod(lastRepliedSlot.getId() - slotId.getId(), SlotId.SLOT_COUNT) < SlotId.SLOT_COUNT / 2;
    }

    /**
     * Encodes a sync packet as a ThinAP SYNC packet, length field included.
     */
    static byte[] toThinAPSync(SyncPacket syncPacket, ProtocolSettings settings, boolean restart) throws IOException {
        // The sync data goes into its own buffer first because its length is written before it in
        // the frame.
        ByteArrayOutputStream syncBytes = new ByteArrayOutputStream();
        FrameOutputStream out = new FrameOutputStream(syncBytes);
        SyncCommandType commandType = syncPacket.getCommandType();
        int flags = 0;
        if (syncPacket.isValid()) {
            flags |= FLAG_SYNC_VALID;
        }
        // Join requests are allowed only when both the command type permits them and the settings
        // do not forbid them.
        if (commandType.isJoinRequestAllowed() && !settings.isJoinForbidden()) {
            flags |= FLAG_JOIN_ALLOWED;
        }
        if (commandType.isEventAllowed()) {
            flags |= FLAG_EVENTS_ALLOWED;
        }
        if (settings.isIdentifyModeEnabled()) {
            flags |= FLAG_IDENTIFY_MODE;
        }
        out.writeByte(flags);
        out.writeByte(commandType.getId());
        out.writeWord(syncPacket.getSlotId().getId());
        out.writeWord(settings.getAccessPointId());
        out.writeByte(settings.getProtocolId());
        out.writeByte(syncPacket.getSyncProfile().getId());
        out.writeWord(new ChannelMask(settings.getUsedChannels()).getMask());
        out.writeByte(syncPacket.getCommandCount());
        for (TransmissionCommand command : syncPacket.getCommands()) {
            command.writeCommand(out);
        }
        byte[] data = null;
        // A data init appends the data command and its key to the sync data; the data bytes
        // themselves follow as a separate block.
        if (commandType.isDataInit()) {
            CommittedDataCommand<?> dataCommand = syncPacket.getDataCommand();
            dataCommand.writeCommand(out);
            dataCommand.writeKey(out);
            data = dataCommand.getDataBytes();
        }
        byte[] sync = syncBytes.toByteArray();
        // Counts every byte after the 4-byte length field, term by term as put below: 1 header, 1
        // restart, 2 slot id, 1 constant, 2 sync length, the sync bytes, 1 data flag, and for a
        // data block 1 zero byte, 4 for its length and the bytes. Example: 20 sync bytes and no
        // data gives 28, in a 32-byte buffer.
        int length = 1 + 1 + 2 + 1 + 2 + sync.length + 1 + (data != null ? 1 + 4 + data.length : 0);
        // The length, slot id, sync length and data length are all little-endian.
        ByteBuffer buffer = ByteBuffer.allocate(4 + length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(length);
        buffer.put(ThinAPPacketIdentifier.SYNC.header());
        buffer.put((byte) (restart ? 1 : 0));
        // The slot id is cut to 16 bits.
        buffer.putShort((short) syncPacket.getSlotId().getId());
        buffer.put((byte) 1);
        buffer.putShort((short) sync.length);
        buffer.put(sync);
        if (data != null) {
            buffer.put((byte) 1);
            buffer.put((byte) 0);
            buffer.putInt(data.length);
            buffer.put(data);
        } else {
            buffer.put((byte) 0);
        }
        return buffer.array();
    }

    private void processReply(SlotId slotId, byte[] replyData) {
        DateTime now = DateTime.now();
        // syncs sent for earlier slots that got no reply have passed unanswered
        for (Iterator<Map.Entry<SlotId, SentSync>> iterator = sentSyncs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<SlotId, SentSync> entry = iterator.next();
            if (entry.getKey().equals(slotId)) {
                break;
            }
            int behind = Math.floorMod(slotId.getId() - entry.getKey().getId(), SlotId.SLOT_COUNT);
            if (behind > SlotId.SLOT_COUNT / 2) {
                break;
            }
            iterator.remove();
            logger.warn("AP %d: no reply for slot %s", apId, entry.getKey());
            failSync(entry.getValue().syncPacket, now);
        }
        // Null when no sync for this slot was recorded; the command replies are then read only to
        // keep the stream aligned.
        SentSync sentSync = sentSyncs.remove(slotId);
        int finishedCommands = 0;
        try {
            FrameInputStream in = new FrameInputStream(new ByteArrayInputStream(replyData));
            // Only the masked bits of the status byte are used.
            TransmissionStatus transmissionStatus = TransmissionStatus.fromId(in.readByte() & ExternalConstants.TRANSMISSION_STATUS_MASK);
            int packetsSent = in.readByte();

            CommandProcessResult result = activeCommandLogic.delayedProcess(slotId, transmissionStatus);
            boolean pipelineHazard = result.getHazardousCommandId() != null;
            if (pipelineHazard) {
                ActiveDataCommand hazardous = activeDataCommands.remove(result.getHazardousCommandId());
                if (hazardous != null) {
                    logger.warn("AP %d: data transmission of %s did not start (pipeline hazard)", apId, hazardous.getDataCommand());
                    finishData(hazardous, false, now);
                }
            }
            boolean transmissionFinished = false;
            ActiveDataCommand current = result.getCurrentCommand();
            // A finished or no-transmission status ends the current data command; it counts as
            // successful only when the status is exactly FINISHED.
            if (current != null && (transmissionStatus.isFinished() || transmissionStatus.isNoTransmission())) {
                activeDataCommands.remove(current.getCommandId());
                transmissionFinished = true;
                finishData(current, transmissionStatus == TransmissionStatus.FINISHED, now);
            }

            int replyCount = in.readByte();
            int usedCommands = 0;
            // Each record is a flag, RSSI, LQI and COMMAND_REPLY_DATA_SIZE bytes, read in full
            // even when unused.
            for (int index = 0; index < replyCount; index++) {
                boolean answered = in.readByte() != 0;
                RxMetrics rxMetrics = new RxMetrics(in.readSignedByte(), in.readByte());
                byte[] data = new byte[TransmissionCommand.COMMAND_REPLY_DATA_SIZE];
                in.readBytes(data, 0, data.length);
                // A reply is matched to the command at the same index; commands that are not
                // CommittedCommand, such as padding, are skipped, and usedCommands counts only the
                // committed ones.
                if (sentSync != null && index < sentSync.syncPacket.getCommandCount()) {
                    TransmissionCommand command = sentSync.syncPacket.getCommand(index);
                    if (command instanceof CommittedCommand) {
                        usedCommands++;
                        finishCommand((CommittedCommand<?>) command, answered ? new Reply(data) : null, rxMetrics, sentSync.sentAt, now);
                    }
                }
                // Records how far the commands have been reported, so the IOException path fails
                // only the rest.
                finishedCommands = index + 1;
            }
            if (sentSync != null) {
                // Commands beyond the reply count get a null reply, which finishCommand labels as
                // a timeout.
                for (int index = replyCount; index < sentSync.syncPacket.getCommandCount(); index++) {
                    TransmissionCommand command = sentSync.syncPacket.getCommand(index);
                    if (command instanceof CommittedCommand) {
                        finishCommand((CommittedCommand<?>) command, null, null, sentSync.sentAt, now);
                    }
                }
                finishedCommands = Math.max(finishedCommands, sentSync.syncPacket.getCommandCount());
            }

            int joinRequests = in.readByte();
            for (int index = 0; index < joinRequests; index++) {
                accessPoint.joinRequested(in.readAddress(), now);
            }
            int events = in.readByte();
            for (int index = 0; index < events; index++) {
                accessPoint.eventReceived(in.readAddress(), in.readByte(), in.readWord(), now);
            }
            accessPoint.updateUtilizations(usedCommands, joinRequests, events, packetsSent, pipelineHazard, transmissionFinished);
        } catch (IOException exc) {
            logger.error("AP %d: invalid reply for slot %s: %s", apId, slotId, exc.getMessage());
            if (sentSync != null) {
                // the data transmission is finished by its own reply or stays active; only unreported commands fail
                TransmissionStatistic statistic = TransmissionStatistic.timeOnly(0);
                for (int index = finishedCommands; index < sentSync.syncPacket.getCommandCount(); index++) {
                    TransmissionCommand command = sentSync.syncPacket.getCommand(index);
                    if (command instanceof CommittedCommand) {
                        accessPoint.labelUpdateFinished(((CommittedCommand<?>) command).getUpdateTask(), UpdateTaskStatus.ERROR,
                                UpdateError.ERROR_CODE_TRANSMISSION_FAILED, statistic, now);
                    }
                }
            }
        }
    }

    private void finishCommand(CommittedCommand<?> command, Reply reply, RxMetrics rxMetrics, DateTime sentAt, DateTime now) {
        // Whole seconds from send to reply, one slot, no data packets.
        TransmissionStatistic statistic = new TransmissionStatistic(Seconds.secondsBetween(sentAt, now).getSeconds(), 1, 0);
        if (reply == null) {
            // An unanswered command is labelled a timeout.
            accessPoint.labelUpdateFinished(command.getUpdateTask(), UpdateTaskStatus.ERROR, UpdateError.ERROR_CODE_TIMEOUT, statistic, now);
            return;
        }
        try {
            command.readReply(reply);
        } catch (IOException exc) {
            logger.error("AP %d: invalid reply to %s: %s", apId, command, exc.getMessage());
            accessPoint.labelUpdateFinished(command.getUpdateTask(), UpdateTaskStatus.ERROR, UpdateError.ERROR_CODE_UNKNOWN, statistic, now);
            return;
        }
        // The ping reaches the access point before the task is labelled successful.
        if (command instanceof AbstractPingCommand) {
            Ping ping = ((AbstractPingCommand<?>) command).getPing();
            if (ping != null) {
                accessPoint.processPing(command.getAddress(), ping, rxMetrics);
            }
        }
        accessPoint.labelUpdateFinished(command.getUpdateTask(), UpdateTaskStatus.SUCCESSFUL, null, statistic, now);
    }

    private void finishData(ActiveDataCommand activeDataCommand, boolean successful, DateTime now) {
        // The data path is freed before the result is labelled, so the next prepared slot may
        // start new data.
        slotPipelineProcessing.dataTransmissionEnded();
        CommittedDataCommand<?> dataCommand = activeDataCommand.getDataCommand();
        // Integer division; for example, 1000 data bytes with a 64-byte payload give 15 packets.
        int packets = dataCommand.getDataLength() / dataCommand.getPayloadSize();
        TransmissionStatistic statistic = new TransmissionStatistic(Seconds.secondsBetween(activeDataCommand.getStartTime(), now).getSeconds(),
                activeDataCommand.getSlotCount(), packets);
        logger.info("AP %d: data transmission %s %s (%s)", apId, dataCommand, successful ? "finished" : "failed", statistic);
        accessPoint.labelUpdateFinished(dataCommand.getUpdateTask(), successful ? UpdateTaskStatus.SUCCESSFUL : UpdateTaskStatus.ERROR,
                successful ? null : UpdateError.ERROR_CODE_TRANSMISSION_FAILED, statistic, now);
    }

    /**
     * The tasks of a sync that never reached the labels fail.
     */
    private void failSync(SyncPacket syncPacket, DateTime now) {
        TransmissionStatistic statistic = TransmissionStatistic.timeOnly(0);
        // A data init is failed here only while it is not yet active; active ones end through
        // finishData.
        if (syncPacket.getCommandType().isDataInit()) {
            UUID commandId = syncPacket.getDataCommand().getId();
            if (!activeDataCommands.containsKey(commandId)) {
                slotPipelineProcessing.dataTransmissionEnded();
                accessPoint.labelUpdateFinished(syncPacket.getDataCommand().getUpdateTask(), UpdateTaskStatus.ERROR,
                        UpdateError.ERROR_CODE_TRANSMISSION_FAILED, statistic, now);
            }
        }
        for (TransmissionCommand command : syncPacket.getNonEmptyCommands()) {
            if (command instanceof CommittedCommand) {
                accessPoint.labelUpdateFinished(((CommittedCommand<?>) command).getUpdateTask(), UpdateTaskStatus.ERROR,
                        UpdateError.ERROR_CODE_TRANSMISSION_FAILED, statistic, now);
            }
        }
    }

    @Override
    public void shutdown() {
        // Clears the pipeline without labelling its tasks, and leaves sentSyncs and active data
        // commands as they are.
        softSynchronizer.stop();
        slotPipeline.clear();
        logger.info("AP %d: wireless transmitter terminated", apId);
    }

    /**
     * Pairs a sent sync with its send time, which the command statistics measure from.
     */
    private static class SentSync {

        private final SyncPacket syncPacket;
        private final DateTime sentAt;

        SentSync(SyncPacket syncPacket, DateTime sentAt) {
            this.syncPacket = syncPacket;
            this.sentAt = sentAt;
        }
    }
}
