package at.draverel.esl.accesspoint;

/**
 * State of a TCP channel to the communication daemon.
 */
public enum ChannelStatus {
    DISCONNECTED, CONNECTING, CONNECTED
}
