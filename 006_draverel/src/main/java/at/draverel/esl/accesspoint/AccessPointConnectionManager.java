package at.draverel.esl.accesspoint;

/**
 * Sends binary protocol data to the radio side of an access point.
 */
public interface AccessPointConnectionManager {

    /**
     * Sends the first len bytes of data for the access point apId.
     */
    void forwardMessage(byte[] data, int len, int apId);
}
