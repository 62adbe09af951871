package at.draverel.esl.core.security;

import org.apache.commons.codec.binary.Base64;

/**
 * The PIN a label is registered with (3 bytes); with the label id it derives the label's key.
 */
public class Pin extends SecretBytes {

    private Pin(byte[] bytes) {
        super(bytes, 3);
    }

    public static Pin fromBytes(byte[] bytes) {
        return new Pin(bytes);
    }

    public static Pin fromBase64(String base64) {
        return new Pin(Base64.decodeBase64(base64));
    }
}
