package at.draverel.esl.core.security;

import at.draverel.esl.wireless.Address;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * A 128-bit network or label key. The empty key (all zero) stands for "no key set".
 */
public class Key extends SecretBytes {

    private static final int LENGTH = 16;

    private Key(byte[] bytes) {
        super(bytes, LENGTH);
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

    public static Key fromBase64(String base64) {
        return new Key(Base64.decodeBase64(base64));
    }

    /**
     * The first 16 bytes of the SHA-256 hash of the passphrase.
     */
    public static Key generateFromPassphrase(String passphrase) {
        return new Key(Arrays.copyOf(sha256(passphrase.getBytes(StandardCharsets.UTF_8)), LENGTH));
    }

    /**
     * Keys derived from a key and a label's address or PIN: the first 16 bytes of
     * HMAC-SHA256(key, address or PIN bytes).
     */
    public static Key deriveFromKeyAndAddress(Key key, Address address) {
        return new Key(Arrays.copyOf(hmacSha256(key.bytes, address.toByteArray()), LENGTH));
    }

    public static Key deriveFromKeyAndPin(Key key, Pin pin) {
        return new Key(Arrays.copyOf(hmacSha256(key.bytes, pin.toBytes()), LENGTH));
    }

    public static Key deriveFromPuk(Puk puk) {
        return new Key(Arrays.copyOf(sha256(puk.toBytes()), LENGTH));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException exc) {
            throw new IllegalStateException(exc);
        }
    }

    private static byte[] hmacSha256(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data);
        } catch (GeneralSecurityException exc) {
            throw new IllegalStateException(exc);
        }
    }
}
