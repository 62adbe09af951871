package at.draverel.esl.core.security;

import java.util.Arrays;

/**
 * A secret of a fixed number of bytes (key, PIN or PUK); two are equal when kind and bytes are.
 */
abstract class SecretBytes {

    final byte[] bytes;

    SecretBytes(byte[] bytes, int length) {
        if (bytes.length != length) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " needs " + length + " bytes, not " + bytes.length);
        }
        this.bytes = bytes.clone();
    }

    public byte[] toBytes() {
        return bytes.clone();
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && Arrays.equals(bytes, ((SecretBytes) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
