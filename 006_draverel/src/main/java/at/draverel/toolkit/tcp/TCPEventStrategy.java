package at.draverel.toolkit.tcp;

import at.draverel.toolkit.tcp.thinap.TCPEventReceiver;

/**
 * Protocol of one channel: decodes what is read and reacts to connection events.
 */
public interface TCPEventStrategy {

    void set(TCPEventReceiver receiver);

    /**
     * Returns false when the channel must be closed.
     */
    boolean readAndDecode(TCPSource source);

    void doAfterWasAccepted(TCPSource source);

    void doAfterSuccesfullyConnected(TCPSource source);

    void doAfterConnectAttemptFailed(TCPSource source);

    void detectedDisconnect(TCPCommunicationChannel comChannel);

    int getApId();
}
