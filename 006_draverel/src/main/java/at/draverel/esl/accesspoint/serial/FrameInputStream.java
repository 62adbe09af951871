/*
 * Reads little-endian frame fields from any input stream. Every multi-byte value is built from
 * readByte, which turns end of stream into EOFException, so a truncated frame never yields a
 * partial value.
 */
package at.draverel.esl.accesspoint.serial;

import at.draverel.esl.wireless.Address;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the fields {@link FrameOutputStream} writes. A frame that ends early throws
 * EOFException.
 */
public class FrameInputStream extends FilterInputStream {

    public FrameInputStream(InputStream in) {
        super(in);
    }

    public int readByte() throws IOException {
        int value = read();
        if (value < 0) {
            throw new EOFException("Frame ended early");
        }
        return value;
    }

    public int readSignedByte() throws IOException {
        return (byte) readByte();
    }

    public int readWord() throws IOException {
        // Low byte first: bytes 0x34, 0x12 give 0x1234. Java evaluates the left readByte first,
        // which keeps that order.
        return readByte() | (readByte() << 8);
    }

    public int readSignedWord() throws IOException {
        return (short) readWord();
    }

    /**
     * Low word first; the result can be negative because bit 31 lands in the int's sign bit.
     */
    public int read32BitWord() throws IOException {
        return readWord() | (readWord() << 16);
    }

    public Address readAddress() throws IOException {
        return Address.fromInt(read32BitWord());
    }

    public void readBytes(byte[] bytes, int offset, int length) throws IOException {
        new DataInputStream(in).readFully(bytes, offset, length);
    }

    public void skipBytes(int count) throws IOException {
        readBytes(new byte[count], 0, count);
    }
}
