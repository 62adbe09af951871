package at.draverel.esl.core.security;

import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;

/**
 * A 128-bit network or label key. The empty key (all zero) stands for "no key set".
 */
public class Key {

    public static final int LENGTH = 16;

    private final byte[] bytes;

    private Key(byte[] bytes) {
        if (bytes.length != LENGTH) {
            throw new IllegalArgumentException("Key needs " + LENGTH + " bytes, not " + bytes.length);
        }
        this.bytes = bytes.clone();
    }

    public static Key emptyKey() {
        return new Key(new byte[LENGTH]);
    }

    public boolean isEmptyKey() {
        for (byte b : bytes) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    public static Key fromBytes(byte[] bytes) {
        return new Key(bytes);
    }

    public static Key fromBase64(String base64) {
        return new Key(Base64.decodeBase64(base64));
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    public String toBase64() {
        return Base64.encodeBase64String(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Key && Arrays.equals(bytes, ((Key) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
