package at.draverel.esl.wireless;

/**
 * A 32-bit radio address, written as 8 hex digits (e.g. "B3000000"). For a label the top byte is
 * its hardware type code and the low 10 bits pick its slot (0 to 1023).
 */
public class Address {

    public static final Address UNDEFINED = new Address(0x00000000);
    public static final Address BROADCAST = new Address(0xFFFFFFFF);

    private static final int SLOT_MASK = 0x3FF;

    private final int address;

    private Address(int address) {
        this.address = address;
    }

    public static Address fromInt(int address) {
        return new Address(address);
    }

    public static Address fromByteArray(byte[] bytes) {
        if (bytes.length != 4) {
            throw new IllegalArgumentException("An address has 4 bytes, not " + bytes.length);
        }
        return new Address(((bytes[0] & 0xFF) << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8)
                | (bytes[3] & 0xFF));
    }

    /**
     * Parses 8 hex digits; anything else throws IllegalArgumentException.
     */
    public static Address fromString(String text) {
        if (text == null || !text.trim().matches("[0-9a-fA-F]{8}")) {
            throw new IllegalArgumentException("Not an address: " + text);
        }
        return new Address(Integer.parseUnsignedInt(text.trim(), 16));
    }

    public byte[] toByteArray() {
        return new byte[] { (byte) (address >>> 24), (byte) (address >>> 16), (byte) (address >>> 8), (byte) address };
    }

    /**
     * The whole address as one number, as the label type mappings read it.
     */
    public int getHardwareAddress() {
        return address;
    }

    public int getSlot() {
        return address & SLOT_MASK;
    }

    public boolean isLabel() {
        return address != UNDEFINED.address && address != BROADCAST.address;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Address && ((Address) obj).address == address;
    }

    @Override
    public int hashCode() {
        return address;
    }

    @Override
    public String toString() {
        return String.format("%08X", address);
    }
}
