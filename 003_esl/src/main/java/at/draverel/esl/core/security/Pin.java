package at.draverel.esl.core.security;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * The PIN a label is registered with (3 bytes); with the label id it derives the label's key.
 */
public class Pin {

    public static final int LENGTH = 3;

    private final byte[] bytes;

    private Pin(byte[] bytes) {
        if (bytes.length != LENGTH) {
            throw new IllegalArgumentException("Pin needs " + LENGTH + " bytes, not " + bytes.length);
        }
        this.bytes = bytes.clone();
    }

    public static Pin fromBytes(byte[] bytes) {
        return new Pin(bytes);
    }

    public static Pin fromBase64(String base64) {
        return new Pin(Base64.decodeBase64(base64));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.encodeBase64String(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Pin && Arrays.equals(bytes, ((Pin) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
