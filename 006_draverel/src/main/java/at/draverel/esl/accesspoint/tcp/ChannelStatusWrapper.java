package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.ChannelStatus;

/**
 * State of the slot channel: CONNECTED only once its handshake is done and it runs binary.
 */
public class ChannelStatusWrapper {

    private volatile ChannelStatus status = ChannelStatus.DISCONNECTED;

    public void slotChannelConnecting() {
        status = ChannelStatus.CONNECTING;
    }

    public void slotChannelConnected() {
        status = ChannelStatus.CONNECTED;
    }

    public void slotChannelDisconnected() {
        status = ChannelStatus.DISCONNECTED;
    }

    public ChannelStatus getStatus() {
        return status;
    }
}
