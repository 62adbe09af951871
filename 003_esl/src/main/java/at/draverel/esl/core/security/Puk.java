package at.draverel.esl.core.security;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * The PUK that unlocks a label whose key is unknown (16 bytes).
 */
public class Puk {

    public static final int LENGTH = 16;

    private final byte[] bytes;

    private Puk(byte[] bytes) {
        if (bytes.length != LENGTH) {
            throw new IllegalArgumentException("Puk needs " + LENGTH + " bytes, not " + bytes.length);
        }
        this.bytes = bytes.clone();
    }

    public static Puk fromBytes(byte[] bytes) {
        return new Puk(bytes);
    }

    public static Puk fromBase64(String base64) {
        return new Puk(Base64.decodeBase64(base64));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.encodeBase64String(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Puk && Arrays.equals(bytes, ((Puk) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
