/*
 * Describes a bulk data transfer to one address. It writes the header byte, the address, and then
 * a fixed parameter block: 24-bit file size, window size, payload size, three zero bytes, an
 * encryption flag and four zero channel bytes. Bit 0x10 of the header marks compression, and
 * getActualId masks the header down to its top three bits to get the data type. The byte-array
 * constructor pads the data to a whole number of payloads. The size-only constructor keeps an
 * empty array, so getDataLength and getBlockedSlots see zero bytes while fileSize holds the real
 * size.
 */
package at.draverel.esl.accesspoint.command;

import at.draverel.esl.accesspoint.serial.FrameOutputStream;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.core.security.Key;
import at.draverel.esl.wireless.Address;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public abstract class DataCommand extends TransmissionCommand {

    /**
     * Number of zero bytes written in the channel-list position at the end of the parameter block.
     */
    private final static int CHANNEL_LIST_SIZE = 4;

    private final UUID id;
    private final byte[] data;
    private final boolean compressed;
    /**
     * The unpadded data length, or the size given to the size-only constructor. This, not the
     * padded length, is what writeCommandData announces.
     */
    private final int fileSize;
    private final int windowSize;
    private final int payloadSize;

    public DataCommand(UUID id, int commandHeader, Address address, Key key, byte[] data, boolean compressed, WirelessConfiguration transmissionConfiguration) {
        this(id, commandHeader, address, key, data, compressed, transmissionConfiguration.getWindowSize(), transmissionConfiguration.getPayloadSize());
    }

    protected DataCommand(UUID id, int commandHeader, Address address, Key key, int fileSize, boolean compressed, int windowSize, int payloadSize) {
        // The compression flag is ORed into the header. For example, image type 0x20 on page 1
        // with compression becomes 0x31.
        super(commandHeader | (compressed ? 0x10 : 0), address, key);

        this.id = id;
        this.compressed = compressed;
        this.fileSize = fileSize;
        this.windowSize = windowSize;
        this.payloadSize = payloadSize;
        this.data = new byte[0];
    }

    private DataCommand(UUID id, int commandHeader, Address address, Key key, byte[] data, boolean compressed, int windowSize, int payloadSize) {
        super(commandHeader | (compressed ? 0x10 : 0), address, key);

        this.id = id;
        this.compressed = compressed;
        this.fileSize = data.length;
        this.windowSize = windowSize;
        this.payloadSize = payloadSize;

        // Rounds up to a multiple of payloadSize and zero-fills the tail. For example, 100 bytes
        // with payload 32 give 4 payloads, or 128 bytes, while fileSize stays 100. Empty data
        // stays empty.
        int length = (int) Math.ceil((double) data.length / (double) payloadSize) * payloadSize;
        this.data = Arrays.copyOf(data, length);
    }

    @Override
    public void writeCommand(FrameOutputStream serialStream) throws IOException {
        // Writes the header and address itself, then the parameter block from writeCommandData.
        serialStream.writeByte(getCommandHeader());
        serialStream.writeAddress(getAddress());
        writeCommandData(serialStream);
    }

    @Override
    protected void writeCommandData(FrameOutputStream serialStream) throws IOException {
        serialStream.writeInteger24(fileSize);
        serialStream.writeByte(windowSize);
        serialStream.writeByte(payloadSize);
        serialStream.writeWord(0);
        serialStream.writeByte(0);
        serialStream.writeByte(isEncrypted() ? 1 : 0); // encryption flag
        for (int index = 0; index < CHANNEL_LIST_SIZE; index++) {
            serialStream.writeByte(0);
        }
    }

    public UUID getId() {
        return id;
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public int getFileSize() {
        return fileSize;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public byte[] getDataBytes() {
        // Returns the stored padded array itself, so changes made by a caller change the command's
        // data.
        return data;
    }

    public int getDataLength() {
        return data.length;
    }

    /**
     * Estimates the number of slots needed to transfer the data.
     */
    public int getBlockedSlots(int minUsablePacketPerSlots) {
        // data slots get a 25% margin
        double packetCount = Math.ceil(data.length / (double) payloadSize);
        // Each slot carries at most the smaller of the window size and minUsablePacketPerSlots.
        // For example, 128 bytes at payload 32 is 4 packets; with window 8 and a minimum of 2 that
        // is 2 slots, times 1.25 gives 2.5, plus 2 gives 4.5, rounded up to 5. Empty data gives 2.
        double dataSlots = Math.ceil(packetCount / (double) Math.min(windowSize, minUsablePacketPerSlots));
        dataSlots = dataSlots * 1.25d;

        // plus two additional slots
        return (int) Math.ceil(dataSlots + 2.0d);
    }


    public int getActualId() {
        // Clears the compression bit 0x10 and the low page bits, leaving the data type. For
        // example, 0x31 gives 0x20.
        return getCommandHeader() & 0xE0;
    }

    @Override
    public String toString() {
        return String.format("%s, fileSize=%d, windowSize=%d, payloadSize=%d, compressed=%b, encrypted=%b", getAddress(), fileSize, windowSize, payloadSize, compressed, isEncrypted());
    }
}
