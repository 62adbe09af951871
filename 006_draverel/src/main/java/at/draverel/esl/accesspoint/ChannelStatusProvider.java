package at.draverel.esl.accesspoint;

public interface ChannelStatusProvider {

    /**
     * Where the communication daemon's slot channel is connected to; empty when it has none.
     */
    String getSlotChannelRemoteEndpoint();

    ChannelStatus getControlChannelStatus();
}
