package at.draverel.toolkit.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

/**
 * A password kept only as a salted SHA-256 hash, in the text form "salt$hash" (both Base64).
 */
public class Password {

    private static final String SEPARATOR = "$";

    private final String saltedHash;

    public Password(String saltedHash) {
        if (saltedHash == null || !saltedHash.contains(SEPARATOR)) {
            throw new IllegalArgumentException("Not a salted hash");
        }
        this.saltedHash = saltedHash;
    }

    public static Password createFromPlainPassword(String plainPassword) throws NoSuchAlgorithmException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return new Password(Base64.encodeBase64String(salt) + SEPARATOR + hash(salt, plainPassword));
    }

    public String getSaltedHash() {
        return saltedHash;
    }

    public boolean matches(String plainPassword) throws NoSuchAlgorithmException {
        int separator = saltedHash.indexOf(SEPARATOR);
        byte[] salt = Base64.decodeBase64(saltedHash.substring(0, separator));
        return MessageDigest.isEqual(saltedHash.substring(separator + 1).getBytes(StandardCharsets.US_ASCII),
                hash(salt, plainPassword).getBytes(StandardCharsets.US_ASCII));
    }

    private static String hash(byte[] salt, String plainPassword) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return Base64.encodeBase64String(digest.digest(plainPassword.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Password && saltedHash.equals(((Password) obj).saltedHash);
    }

    @Override
    public int hashCode() {
        return saltedHash.hashCode();
    }
}
