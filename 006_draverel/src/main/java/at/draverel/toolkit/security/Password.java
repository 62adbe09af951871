/*
 * Stores a password only as a salted hash string and checks plain passwords against it.
 * createFromPlainPassword always writes the PBKDF2 form "pbkdf2$salt$hash". matches looks at the
 * prefix to choose PBKDF2 or the single salted SHA-256 of the older form, then compares the result
 * with the stored hash.
 */
package at.draverel.toolkit.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * A password kept only as a salted PBKDF2 hash, in the text form "pbkdf2$salt$hash" (both Base64).
 * A hash stored in the earlier form "salt$hash" (one salted SHA-256) still matches.
 */
public class Password {

    private static final String SEPARATOR = "$";

    private static final String PBKDF2_PREFIX = "pbkdf2" + SEPARATOR;

    /**
     * Each check recomputes this many HMAC rounds, which makes every matches call of a PBKDF2 hash
     * deliberately slow.
     */
    private static final int PBKDF2_ITERATIONS = 100000;

    private final String saltedHash;

    public Password(String saltedHash) {
        // The only check on the input is that it contains a separator; whether the Base64 parts
        // are valid is not checked.
        if (saltedHash == null || !saltedHash.contains(SEPARATOR)) {
            throw new IllegalArgumentException("Not a salted hash");
        }
        this.saltedHash = saltedHash;
    }

    public static Password createFromPlainPassword(String plainPassword) throws GeneralSecurityException {
        // Each new hash gets a fresh 16 byte random salt, so equal passwords give different stored
        // strings.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return new Password(PBKDF2_PREFIX + Base64.encodeBase64String(salt) + SEPARATOR + pbkdf2(salt, plainPassword));
    }

    public String getSaltedHash() {
        return saltedHash;
    }

    public boolean matches(String plainPassword) throws GeneralSecurityException {
        // A legacy hash can never start with the prefix, since its salt is Base64 and Base64 has
        // no '$'.
        boolean pbkdf2 = saltedHash.startsWith(PBKDF2_PREFIX);
        String stored = pbkdf2 ? saltedHash.substring(PBKDF2_PREFIX.length()) : saltedHash;
        // The first '$' after the prefix separates salt from hash, because neither Base64 part can
        // contain one.
        int separator = stored.indexOf(SEPARATOR);
        byte[] salt = Base64.decodeBase64(stored.substring(0, separator));
        String hash = pbkdf2 ? pbkdf2(salt, plainPassword) : hash(salt, plainPassword);
        // MessageDigest.isEqual compares the stored and computed hash text without stopping at the
        // first difference.
        return MessageDigest.isEqual(stored.substring(separator + 1).getBytes(StandardCharsets.US_ASCII),
                hash.getBytes(StandardCharsets.US_ASCII));
    }

    private static String pbkdf2(byte[] salt, String plainPassword) throws GeneralSecurityException {
        // A 256 bit key gives 32 bytes, which Base64 writes as 44 characters.
        PBEKeySpec spec = new PBEKeySpec(plainPassword.toCharArray(), salt, PBKDF2_ITERATIONS, 256);
        return Base64.encodeBase64String(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
    }

    private static String hash(byte[] salt, String plainPassword) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(salt);
        return Base64.encodeBase64String(digest.digest(plainPassword.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the stored strings, so the same password under two different salts is not
        // equal.
        return obj instanceof Password && saltedHash.equals(((Password) obj).saltedHash);
    }

    @Override
    public int hashCode() {
        return saltedHash.hashCode();
    }
}
