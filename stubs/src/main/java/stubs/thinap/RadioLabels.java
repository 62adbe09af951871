/*
 * Stand-in for the radio of the access point and the labels in its reach, for the communication
 * daemon stand-in. It reads the sync the access point sends for each slot and builds that slot's
 * reply the way the access point's TCPWirelessTransmitter reads it: labels that are not joined ask
 * to join in their wakeup slots, answer join commands, answer pings and other commands with their
 * ping bytes once joined, and take data transmissions (a few packets per slot) whose data they
 * decode and keep. Labels with firmware 3.0.0 or newer report that they wait for a key until a
 * set-key transmission reached them. Events queued for a label are reported in its wakeup slots
 * until the access point confirms them.
 */
package stubs.thinap;

import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.command.EventConfirmCommand;
import at.draverel.esl.accesspoint.command.JoinCommand;
import at.draverel.esl.accesspoint.command.SyncCommandType;
import at.draverel.toolkit.encoding.SimpleByteRunLengthEncoding;
import at.draverel.toolkit.image.ColorMapping;
import at.draverel.toolkit.image.RawImage;
import at.draverel.toolkit.image.RawImageImpl;
import at.draverel.toolkit.image.RawImageType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class RadioLabels {

    private static final int SYNC_VALID = 0x01;
    private static final int JOIN_ALLOWED = 0x02;
    private static final int EVENTS_ALLOWED = 0x04;
    private static final int SYNC_DATA_INIT = SyncCommandType.DATA_INIT.getId();
    private static final int JOIN_ACCEPT = 0x10;
    private static final int DATA_COMPRESSED = 0x10;

    private static final int STATUS_NO_TRANSMISSION = 0;
    private static final int STATUS_RUNNING = 1;
    private static final int STATUS_FINISHED = 2;
    private static final int STATUS_FAILED = 3;

    /** Status flags of a label that has security but no key yet: keys not programmed, can receive a key. */
    private static final int WAITING_FOR_KEY = 0x0C;

    /** Slots a label waits for an answer before it asks to join again or repeats an event. */
    private static final int JOIN_RETRY_SLOTS = 256;

    private final Map<Integer, Label> labels = new LinkedHashMap<>();
    private final Map<Integer, Sync> syncs = new ConcurrentHashMap<>();
    private final Consumer<String> log;

    private Transfer transfer;
    private long tick;
    private volatile int currentSlot = -1;

    public RadioLabels(Consumer<String> log) {
        this.log = log;
    }

    /**
     * A label given as 8 hex digits of its address, optionally with its firmware version:
     * "B3000001" or "B3000001:2.3.1".
     */
    public synchronized void addLabel(String text) {
        String[] parts = text.split(":");
        int address = Integer.parseUnsignedInt(parts[0], 16);
        labels.put(address, new Label(address, firmwareByte(parts.length > 1 ? parts[1] : "2.3.1")));
    }

    /**
     * A firmware version "major.minor.patch" as the radio sends it in one byte.
     */
    public static int firmwareByte(String text) {
        String[] version = text.split("\\.");
        return (Integer.parseInt(version[0]) << 5) | (Integer.parseInt(version[1]) << 3) | Integer.parseInt(version[2]);
    }

    /**
     * An event of a label (e.g. a button press), reported in its next wakeup slot until the access
     * point confirms it.
     */
    public synchronized void queueEvent(String address, int type, int data) {
        Label label = labels.get(Integer.parseUnsignedInt(address, 16));
        if (label != null) {
            label.event = new int[] { type, data };
            label.lastEvent = -JOIN_RETRY_SLOTS;
        }
    }

    /**
     * The image the label last received as kind and page ("image page 0"), unpacked for a display
     * of the given size (one bit per pixel, 1 = black); null if none came or not of that size.
     */
    public synchronized BufferedImage getReceivedImage(String address, String what, int width, int height) {
        Label label = labels.get(Integer.parseUnsignedInt(address, 16));
        byte[] data = label != null ? label.received.get(what) : null;
        ColorMapping[] mapping = { ColorMapping.BLACK_WHITE };
        RawImage image = new RawImageImpl(width, height, RawImageType.TYPE_BINARY, mapping);
        if (data == null || data.length != image.getBytes().length) {
            return null;
        }
        System.arraycopy(data, 0, image.getBytes(), 0, data.length);
        return RawImageType.TYPE_BINARY.toBufferedImage(image, mapping);
    }

    /**
     * Takes the body of a SYNC frame (after the type byte): restart flag, first slot, slot count,
     * sync length, the syncs, then the data blocks.
     */
    public void takeSync(ByteBuffer body) {
        body.get();
        int firstSlot = body.getShort() & 0xFFFF;
        int slotCount = body.get() & 0xFF;
        int syncLength = body.getShort() & 0xFFFF;
        List<Sync> received = new ArrayList<>();
        for (int index = 0; index < slotCount; index++) {
            byte[] sync = new byte[syncLength];
            body.get(sync);
            received.add(Sync.parse((firstSlot + index) % SlotId.SLOT_COUNT, sync));
        }
        int blocks = body.get() & 0xFF;
        for (int index = 0; index < blocks; index++) {
            int offset = body.get() & 0xFF;
            byte[] data = new byte[body.getInt()];
            body.get(data);
            received.get(offset).data = data;
        }
        for (Sync sync : received) {
            // a sync for a slot that has passed comes too late
            int ahead = Math.floorMod(sync.slot - currentSlot, SlotId.SLOT_COUNT);
            if (currentSlot < 0 || (ahead > 0 && ahead < SlotId.SLOT_COUNT / 2)) {
                syncs.put(sync.slot, sync);
            }
        }
    }

    /**
     * The reply of the radio for the slot that just passed.
     */
    public synchronized byte[] replyFor(int slot) {
        tick++;
        currentSlot = slot;
        Sync sync = syncs.remove(slot);
        ReplyWriter reply = new ReplyWriter();
        int packets = 0;
        int status = STATUS_NO_TRANSMISSION;
        if (transfer != null) {
            Label label = labels.get(transfer.address);
            if (label == null || !label.joined) {
                log.accept(String.format("radio: data for %08X not delivered, no such label in reach", transfer.address));
                status = STATUS_FAILED;
                transfer = null;
            } else if (transfer.remainingPackets > 0) {
                packets = Math.min(transfer.window, transfer.remainingPackets);
                transfer.remainingPackets -= packets;
                status = STATUS_RUNNING;
            } else {
                byte[] data = transfer.decode();
                if (data != null) {
                    label.received.put(transfer.kind(), data);
                    log.accept(String.format("radio: label %08X received %s: %d bytes sent, %d bytes of data", label.address, transfer.kind(),
                            transfer.fileSize, data.length));
                }
                status = data != null ? STATUS_FINISHED : STATUS_FAILED;
                transfer = null;
            }
        }
        boolean valid = sync != null && (sync.flags & SYNC_VALID) != 0;
        if (valid && sync.type == SYNC_DATA_INIT && sync.data != null) {
            transfer = new Transfer(sync);
        }
        reply.writeByte(status);
        reply.writeByte(packets);
        if (valid) {
            reply.writeByte(sync.commands.size());
            for (int[] command : sync.commands) {
                answer(command, reply);
            }
        } else {
            reply.writeByte(0);
        }
        List<Label> joining = new ArrayList<>();
        if (valid && (sync.flags & JOIN_ALLOWED) != 0) {
            for (Label label : labels.values()) {
                if (!label.joined && slot % 64 == label.getSlot() % 64 && tick - label.lastJoinRequest >= JOIN_RETRY_SLOTS) {
                    label.lastJoinRequest = tick;
                    joining.add(label);
                    log.accept(String.format("radio: label %08X asks to join in slot %d", label.address, slot));
                }
            }
        }
        reply.writeByte(joining.size());
        for (Label label : joining) {
            reply.writeInt(label.address);
        }
        List<Label> reporting = new ArrayList<>();
        if (valid && (sync.flags & EVENTS_ALLOWED) != 0) {
            for (Label label : labels.values()) {
                if (label.joined && label.event != null && slot % 64 == label.getSlot() % 64 && tick - label.lastEvent >= JOIN_RETRY_SLOTS) {
                    label.lastEvent = tick;
                    reporting.add(label);
                }
            }
        }
        reply.writeByte(reporting.size());
        for (Label label : reporting) {
            reply.writeInt(label.address);
            reply.writeByte(label.event[0]);
            reply.writeByte(label.event[1]);
            reply.writeByte(label.event[1] >> 8);
            log.accept(String.format("radio: label %08X reports event %d (data %d)", label.address, label.event[0], label.event[1]));
        }
        return reply.toByteArray();
    }

    /**
     * A command is header, the low three address bytes and two data bytes.
     */
    private void answer(int[] command, ReplyWriter reply) {
        int header = command[0];
        Label label = null;
        for (Label candidate : labels.values()) {
            if ((candidate.address & 0xFFFFFF) == command[1] && header != 0) {
                label = candidate;
            }
        }
        boolean join = (header & 0x0F) == JoinCommand.COMMAND_ID;
        if (label == null || !(label.joined || join)) {
            reply.writeByte(0);
            reply.writeByte(0);
            reply.writeByte(0);
            reply.writeInt(0);
            return;
        }
        if ((header & 0x0F) == EventConfirmCommand.COMMAND_ID && label.event != null && label.event[0] == (command[2] & 0xFF)) {
            label.event = null;
            log.accept(String.format("radio: label %08X event confirmed", label.address));
        } else if (join) {
            label.joined = (header & JOIN_ACCEPT) != 0;
            label.lastJoinRequest = tick;
            log.accept(String.format("radio: label %08X %s", label.address, label.joined ? "joined (channel mask " + command[2] + ")" : "was refused"));
        } else {
            log.accept(String.format("radio: label %08X answers command 0x%02X", label.address, header));
        }
        reply.writeByte(1);
        reply.writeByte(label.rssi);
        reply.writeByte(label.lqi);
        reply.writeByte(label.firmware);
        reply.writeByte(1);
        reply.writeByte(label.isSecure() && !label.received.containsKey("key") ? WAITING_FOR_KEY : 0);
        reply.writeByte(0);
    }

    private static final class Label {
        final int address;
        final int firmware;
        final int rssi = -58;
        final int lqi = 210;
        final Map<String, byte[]> received = new LinkedHashMap<>();
        boolean joined;
        long lastJoinRequest = -JOIN_RETRY_SLOTS;
        int[] event;
        long lastEvent;

        Label(int address, int firmware) {
            this.address = address;
            this.firmware = firmware;
        }

        int getSlot() {
            return address & 0x3FF;
        }

        /** Firmware 3.0.0 and newer takes keys. */
        boolean isSecure() {
            return firmware >= 0x60;
        }
    }

    private static final class Transfer {
        final int header;
        final int address;
        final int fileSize;
        final int window;
        final boolean compressed;
        final byte[] data;
        int remainingPackets;

        Transfer(Sync sync) {
            ByteBuffer command = ByteBuffer.wrap(sync.dataCommand).order(ByteOrder.LITTLE_ENDIAN);
            header = command.get() & 0xFF;
            address = command.getInt();
            fileSize = (command.getShort() & 0xFFFF) | ((command.get() & 0xFF) << 16);
            window = Math.max(1, command.get() & 0xFF);
            int payload = Math.max(1, command.get() & 0xFF);
            compressed = (header & DATA_COMPRESSED) != 0;
            data = sync.data;
            remainingPackets = (data.length + payload - 1) / payload;
        }

        /**
         * The data without the padding to whole packets, run-length decoded when sent compressed;
         * null when it cannot be decoded.
         */
        byte[] decode() {
            byte[] sent = Arrays.copyOf(data, fileSize);
            try {
                return compressed ? new SimpleByteRunLengthEncoding().decode(sent) : sent;
            } catch (IllegalArgumentException exc) {
                return null;
            }
        }

        String kind() {
            switch (header & 0xE0) {
            case 0x20:
                return "image page " + (header & 0x0F);
            case 0x40:
                return "preload image page " + (header & 0x0F);
            case 0x60:
                return "key";
            case 0x80:
                return "initialization";
            case 0xA0:
                return "aux page";
            default:
                return "firmware";
            }
        }
    }

    /**
     * One slot's sync: flags, type, slot, access point, protocol, profile, channel mask, commands (header, address
     * part, data word), and for a data init the data command (header, address, size, window,
     * payload, ...) and its key.
     */
    private static final class Sync {
        int slot;
        int flags;
        int type;
        final List<int[]> commands = new ArrayList<>();
        byte[] dataCommand;
        byte[] data;

        static Sync parse(int slot, byte[] bytes) {
            ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            Sync sync = new Sync();
            sync.slot = slot;
            sync.flags = in.get() & 0xFF;
            sync.type = in.get() & 0xFF;
            in.position(in.position() + 2 + 2 + 1 + 1 + 2);
            int count = in.get() & 0xFF;
            for (int index = 0; index < count; index++) {
                int header = in.get() & 0xFF;
                int addressPart = (in.getShort() & 0xFFFF) | ((in.get() & 0xFF) << 16);
                sync.commands.add(new int[] { header, addressPart, in.getShort() & 0xFFFF });
            }
            if (sync.type == SYNC_DATA_INIT) {
                sync.dataCommand = new byte[in.remaining()];
                in.get(sync.dataCommand);
            }
            return sync;
        }
    }

    private static final class ReplyWriter extends ByteArrayOutputStream {
        void writeByte(int value) {
            write(value);
        }

        void writeInt(int value) {
            write(value);
            write(value >> 8);
            write(value >> 16);
            write(value >> 24);
        }
    }
}
