/*
 * Unit checks of the label-side protocol helpers, each building its objects directly with no
 * network. Frame streams are written and read back byte for byte, command classes parse raw reply
 * bytes into pings and config results, the waiting-task queue is filled and then queried slot by
 * slot, and the run-length encoder is run on a buffer long enough to need its run length capped.
 * The tests share only the LABEL address constant, whose slot number drives the queue test.
 */
package at.draverel.esl.accesspoint;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.draverel.esl.accesspoint.command.GetConfigCommand;
import at.draverel.esl.accesspoint.command.JoinCommand;
import at.draverel.esl.accesspoint.command.PingCommand;
import at.draverel.esl.accesspoint.serial.FrameInputStream;
import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.accesspoint.taskqueue.WaitingUpdateTasks;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.updatetask.GetConfigUpdateTask;
import at.draverel.esl.updatetask.InternalPingUpdateTask;
import at.draverel.esl.updatetask.JoinUpdateTask;
import at.draverel.esl.updatetask.LabelConfig;
import at.draverel.esl.updatetask.PingUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.InternalUpdateTaskCommit;
import at.draverel.esl.wireless.Ping;
import at.draverel.esl.wireless.Reply;
import at.draverel.esl.wireless.WakeupProfile;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.encoding.SimpleByteRunLengthEncoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class LabelProtocolRulesTest {

    /**
     * Shared by every test; per the first test's expected bytes it is written as the four bytes 05
     * 00 00 B3, and as the address part 05 00 00.
     */
    private static final Address LABEL = Address.fromString("B3000005");

    @Test
    void framesReadBackWhatWasWrittenLittleEndian() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FrameOutputStream out = new FrameOutputStream(bytes);
        // Only the low byte of 0x1FF is written, giving 0xFF; words, 24-bit integers and addresses
        // all come out least significant byte first.
        out.writeByte(0x1FF);
        out.writeWord(0xFFFE);
        out.writeInteger24(0x123456);
        out.writeAddress(LABEL);
        // The address part drops the top byte B3, so the frame totals 1 + 2 + 3 + 4 + 3 = 13
        // bytes.
        out.writeAddressPart(LABEL);
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE, (byte) 0xFF, 0x56, 0x34, 0x12, 0x05, 0x00, 0x00, (byte) 0xB3, 0x05, 0x00, 0x00 },
                bytes.toByteArray());

        FrameInputStream in = new FrameInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // Reads are cut differently from the writes because the stream keeps no field boundaries:
        // FE FF reads as the signed word -2, and the 24-bit 0x123456 comes back as word 0x3456
        // followed by byte 0x12.
        assertEquals(-1, in.readSignedByte());
        assertEquals(-2, in.readSignedWord());
        assertEquals(0x3456, in.readWord());
        assertEquals(0x12, in.readByte());
        assertEquals(LABEL, in.readAddress());
        // Skips 05 00 of the address part, leaving its last zero byte; one more read past the end
        // raises EOFException rather than returning -1.
        in.skipBytes(2);
        assertEquals(0, in.readByte());
        assertThrows(EOFException.class, in::readByte);
    }

    @Test
    void repliesAreParsedByTheCommands() throws IOException {
        // a join is answered with a ping: firmware 2.3.1, sync quality good, power low, no errors
        JoinCommand join = new JoinCommand(new JoinUpdateTask(LABEL, true, EnumSet.of(WirelessChannel.CHANNEL_3), DateTime.now()));
        join.readReply(new Reply(new byte[] { 0x59, 1, 1, 0 }));
        Ping ping = join.getPing();
        assertEquals(Version.fromString("2.3.1"), ping.getFirmwareVersion());
        assertSame(SyncQuality.GOOD, ping.getSyncQuality());
        assertSame(PowerStatus.LOW, ping.getPowerStatus());

        // firmware byte 0: the reply holds no ping
        PingCommand pingCommand = new PingCommand(new InternalPingUpdateTask(LABEL));
        // A leading zero byte makes the command report no ping at all, whatever the other bytes
        // hold.
        pingCommand.readReply(new Reply(new byte[] { 0, 1, 2, 3 }));
        assertNull(pingCommand.getPing());

        // a signed 16-bit config value takes two bytes and skips the other two
        LabelConfig config = new LabelConfig(7, LabelConfig.Type.SIGNED_WORD_16);
        GetConfigUpdateTask getConfig = new GetConfigUpdateTask(UUID.randomUUID(), LABEL, TaskPriority.DEFAULT, List.of(config));
        // FE FF read little-endian as a signed word is -2; the trailing 9 9 are ignored, and the
        // result is keyed by the config id as config-7.
        new GetConfigCommand(getConfig).readReply(new Reply(new byte[] { (byte) 0xFE, (byte) 0xFF, 9, 9 }));
        assertEquals("-2", getConfig.getResults().get("config-7"));
        // A single byte is too short for the two-byte value, so parsing fails with EOFException
        // instead of storing a partial result.
        assertThrows(EOFException.class, () -> new GetConfigCommand(getConfig).readReply(new Reply(new byte[] { 1 })));
    }

    @Test
    void queuedTasksGoOutByPriorityAndNotToALabelReceivingData() {
        // Dynamic proxy of the commit interface that returns null from every call, so committing
        // served tasks has no observable effect here.
        InternalUpdateTaskCommit commit = (InternalUpdateTaskCommit) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { InternalUpdateTaskCommit.class }, (proxy, method, args) -> null);
        WaitingUpdateTasks tasks = new WaitingUpdateTasks(SlotId.SLOT_COUNT, commit);
        PingUpdateTask lowPing = new PingUpdateTask(UUID.randomUUID(), LABEL, TaskPriority.LOW);
        JoinUpdateTask join = new JoinUpdateTask(LABEL, true, EnumSet.noneOf(WirelessChannel.class), DateTime.now());
        tasks.addUpdateTask(LABEL.getSlot(), lowPing, LabelFeatures.BASIC_PROTOCOL);
        tasks.addUpdateTask(LABEL.getSlot(), join, LabelFeatures.BASIC_PROTOCOL);
        SlotId labelSlot = new SlotId(LABEL.getSlot());

        // served in slots 256 apart only, and never while the label receives data
        assertNull(tasks.queryCommandUpdateTask(labelSlot.next(), TaskPriority.HIGH, null, WakeupProfile.EVERY_64_SLOTS));
        assertNull(tasks.queryCommandUpdateTask(labelSlot, TaskPriority.HIGH, LABEL, WakeupProfile.EVERY_64_SLOTS));
        assertNull(tasks.queryCommandUpdateTask(labelSlot, TaskPriority.DEFAULT, null, WakeupProfile.EVERY_64_SLOTS));
        // 256 slots on, the label's tasks are due again and a HIGH query yields the join; the LOW
        // query then yields the ping. Each task handed out leaves the queue, so the count ends at
        // 0.
        assertSame(join, tasks.queryCommandUpdateTask(new SlotId(LABEL.getSlot() + 256), TaskPriority.HIGH, null, WakeupProfile.EVERY_64_SLOTS));
        assertSame(lowPing, tasks.queryCommandUpdateTask(labelSlot, TaskPriority.LOW, null, WakeupProfile.EVERY_64_SLOTS));
        assertEquals(0, tasks.getUpdateTaskCount());
    }

    @Test
    void runLengthEncodingCountsRunsUpTo255() {
        SimpleByteRunLengthEncoding encoding = new SimpleByteRunLengthEncoding();
        byte[] data = new byte[300];
        data[299] = 5;
        byte[] encoded = encoding.encode(data);
        // The 299 zero bytes exceed one run's limit of 255, so they split into (count 255, value
        // 0) and (count 44, value 0), followed by (count 1, value 5) for the last byte.
        assertArrayEquals(new byte[] { (byte) 255, 0, 44, 0, 1, 5 }, encoded);
        assertArrayEquals(data, encoding.decode(encoded));
        assertArrayEquals(new byte[0], encoding.encode(new byte[0]));
        // Encoded data is count/value pairs, so a lone count byte with no value is refused with
        // IllegalArgumentException; empty input encodes to empty output.
        assertThrows(IllegalArgumentException.class, () -> encoding.decode(new byte[] { 3 }));
    }
}
