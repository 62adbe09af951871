/*
 * Extends the base TCP channel task with control-channel state. The base-class hooks move the
 * status between CONNECTING and DISCONNECTED, while the introduced flag of ControlChannelHandler
 * decides CONNECTED. The event strategy built for each connection routes text packets to that
 * handler and disconnect notices back to this task, where going offline also resets the handler.
 * Daemon data and the slot endpoint are read through the handler.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.Pair;
import at.draverel.esl.accesspoint.ChannelStatus;
import at.draverel.esl.accesspoint.ChannelStatusProvider;
import at.draverel.esl.accesspoint.DaemonInfoProvider;
import at.draverel.esl.admin.platform.config.manager.AccessPointConfigurationManager;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;
import at.draverel.toolkit.tcp.TCPEventStrategy;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.TCPEventReceiver;

import java.io.IOException;

/**
 * Keeps the control channel to the communication daemon on this machine open: it connects, sends
 * the introduction and reconnects after a loss. The channel counts as CONNECTED once the daemon
 * answered the introduction.
 */
public class TCPControlChannelTask extends BaseTCPChannelTask implements ChannelStatusProvider, DaemonInfoProvider, TCPEventReceiver {

    /**
     * The communication daemon runs on the access point itself.
     */
    public static final String COMMUNICATION_DAEMON_ADDRESS = "127.0.0.1";

    private final int apId;

    private final ControlChannelHandler controlChannelHandler;

    private volatile ChannelStatus status = ChannelStatus.DISCONNECTED;

    public TCPControlChannelTask(int apId, TCPCoreConfig tcpConfig, TCPCore tcpCore, int remotePort, ControlChannelHandler controlChannelHandler,
            AccessPointConfigurationManager configurationManager) throws IOException {
        super(tcpConfig, tcpCore, remotePort, COMMUNICATION_DAEMON_ADDRESS);
        this.apId = apId;
        this.controlChannelHandler = controlChannelHandler;
    }

    @Override
    protected void doIfConnected() {
        // Refreshed on each connected run: CONNECTED once the handshake is done, CONNECTING while
        // it is still awaited.
        status = controlChannelHandler.isIntroduced() ? ChannelStatus.CONNECTED : ChannelStatus.CONNECTING;
    }

    @Override
    protected void setConnectionStateToOffline() {
        // Sets the status first, then resets the handler, which clears introduced and the held
        // Info data.
        status = ChannelStatus.DISCONNECTED;
        controlChannelHandler.channelClosed();
    }

    @Override
    protected TCPEventStrategy createEventStrategy() {
        // A new strategy is built for each connection, typed as the config-control channel and
        // tagged with this access point's id.
        ThinAPProtocolV20Strategy strategy = new ThinAPProtocolV20Strategy(tcpConfig.getInputBufferSize(), CommunicationChannelType.CONFIG_CONTROL, apId);
        strategy.setTextPacketDestinationStrategy(controlChannelHandler);
        // Registers this task as the strategy's event receiver, which is how
        // channelDisconnectNotice reaches it.
        strategy.set(this);
        return strategy;
    }

    @Override
    protected void initiatingConnectionWith(TCPCommunicationChannel channel) {
        status = ChannelStatus.CONNECTING;
    }

    @Override
    public void channelDisconnectNotice(TCPCommunicationChannel channel) {
        setConnectionStateToOffline();
    }

    @Override
    public String getSlotChannelRemoteEndpoint() {
        return controlChannelHandler.getSlotChannelRemoteEndpoint();
    }

    @Override
    public ChannelStatus getControlChannelStatus() {
        // Checks introduced first, so a finished handshake reads as CONNECTED even before the next
        // doIfConnected run updates status.
        return controlChannelHandler.isIntroduced() ? ChannelStatus.CONNECTED : status;
    }

    @Override
    public Pair<String, String> getVersionAndDeviceType() {
        return controlChannelHandler.getVersionAndDeviceType();
    }
}
