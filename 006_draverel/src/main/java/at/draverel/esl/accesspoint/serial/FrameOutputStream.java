package at.draverel.esl.accesspoint.serial;

import at.draverel.esl.wireless.Address;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the fields of a radio frame. Multi-byte values go little-endian, like the ThinAP framing
 * around them. A full address takes four bytes, the address part its low three bytes.
 */
public class FrameOutputStream extends FilterOutputStream {

    public FrameOutputStream(OutputStream out) {
        super(out);
    }

    public void writeByte(int value) throws IOException {
        write(value & 0xFF);
    }

    public void writeBytes(byte[] bytes) throws IOException {
        write(bytes, 0, bytes.length);
    }

    public void writeWord(int value) throws IOException {
        writeByte(value);
        writeByte(value >> 8);
    }

    public void writeInteger24(int value) throws IOException {
        writeWord(value);
        writeByte(value >> 16);
    }

    public void write32BitWord(int value) throws IOException {
        writeWord(value);
        writeWord(value >> 16);
    }

    public void writeAddress(Address address) throws IOException {
        write32BitWord(address.getHardwareAddress());
    }

    public void writeAddressPart(Address address) throws IOException {
        writeInteger24(address.getHardwareAddress());
    }
}
