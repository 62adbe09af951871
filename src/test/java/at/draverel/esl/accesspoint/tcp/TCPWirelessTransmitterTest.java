/*
 * Checks that TCPWirelessTransmitter.toThinAPSync turns a data init SyncPacket into a byte frame
 * that the toolkit's ThinAP decoder reads back. The test prepares a compressed image update, wraps
 * it in an ImageDataCommand and a one-slot data init sync at slot 1000, and encodes it. It then
 * decodes the result with ThinAPPacket.decode and compares the slot, the sync bytes and the data
 * block.
 */
package at.draverel.esl.accesspoint.tcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import at.draverel.esl.accesspoint.ProtocolSettings;
import at.draverel.esl.accesspoint.SlotId;
import at.draverel.esl.accesspoint.command.ImageDataCommand;
import at.draverel.esl.accesspoint.command.SyncCommandType;
import at.draverel.esl.accesspoint.command.SyncPacket;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.OutputPower;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.WirelessChannel;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.updatetask.ImageUpdateTask;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.wireless.Address;
import at.draverel.esl.wireless.SyncProfile;
import at.draverel.toolkit.encoding.SimpleByteRunLengthEncoding;
import at.draverel.toolkit.tcp.thinap.ThinAPPacket;
import at.draverel.toolkit.tcp.thinap.ThinAPSyncPacket;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class TCPWirelessTransmitterTest {

    /**
     * A data init sync as sent to the daemon reads back through the toolkit's SYNC parser: one slot,
     * the sync with the data command, and the padded image data as the slot's data block.
     */
    @Test
    void dataInitSyncIsAThinAPSyncPacket() throws Exception {
        BufferedImage image = new BufferedImage(296, 128, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 296, 128);
        // A full 296x128 image, prepared with run-length compression for the EPD_290 type,
        // supplies the command's data bytes.
        ImageUpdateTask task = new ImageUpdateTask(UUID.randomUUID(), Address.fromString("B1000003"), TaskPriority.DEFAULT, image, Page.PAGE_1,
                false, true);
        task.prepareCompressedDrivingData(LabelType.EPD_290, new SimpleByteRunLengthEncoding());
        WirelessConfiguration wireless = new WirelessConfiguration(WirelessChannel.CHANNEL_3, 8, 64, OutputPower.C, false);
        ImageDataCommand command = new ImageDataCommand(task, null, wireless);
        SyncPacket sync = SyncPacket.createDataInit(new SlotId(1000), SyncProfile.RETAIL_DEFAULT, command, 4);
        ProtocolSettings settings = new ProtocolSettings(7, 0, SyncProfile.RETAIL_DEFAULT, wireless, EnumSet.of(WirelessChannel.CHANNEL_3), true,
                false, true);

        // The frame begins with a little-endian four-byte length that counts every byte after
        // itself, and decode must consume the frame exactly.
        byte[] frame = TCPWirelessTransmitter.toThinAPSync(sync, settings, false);
        ByteBuffer buffer = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int length = buffer.getInt();
        assertEquals(frame.length - 4, length);
        ThinAPSyncPacket packet = (ThinAPSyncPacket) ThinAPPacket.decode(buffer, length);
        assertEquals(frame.length, buffer.position());
        assertEquals(1000, packet.getFirstSlotId());
        assertEquals(1, packet.getSlotCount());
        byte[] slotSync = packet.getSync(0);
        // flags: valid only (no joins or events in a data init), then the type id
        assertEquals(TCPWirelessTransmitter.FLAG_SYNC_VALID, slotSync[0]);
        assertEquals(SyncCommandType.DATA_INIT.getId(), slotSync[1]);
        // 1 + 1 + 2 + 2 + 1 + 1 + 2 + 1 + 24 + 18 + 16 = 69 bytes in total.
        assertEquals(1 + 1 + 2 + 2 + 1 + 1 + 2 + 1 + 4 * 6 + 18 + 16, slotSync.length);
        // data command header: image 0x20, page 1, compressed 0x10
        assertEquals(0x31, slotSync[slotSync.length - 34] & 0xFF);
        assertEquals(1000, packet.getDataBlocks()[0].getSlotId());
        assertArrayEquals(command.getDataBytes(), packet.getDataBlocks()[0].getData());
        // The data length must be a multiple of 64 bytes.
        assertEquals(0, command.getDataLength() % 64);
    }
}
