package at.draverel.esl.core.security;

import org.apache.commons.codec.binary.Base64;

/**
 * The PUK that unlocks a label whose key is unknown (16 bytes).
 */
public class Puk extends SecretBytes {

    private Puk(byte[] bytes) {
        super(bytes, 16);
    }

    public static Puk fromBytes(byte[] bytes) {
        return new Puk(bytes);
    }

    public static Puk fromBase64(String base64) {
        return new Puk(Base64.decodeBase64(base64));
    }
}
