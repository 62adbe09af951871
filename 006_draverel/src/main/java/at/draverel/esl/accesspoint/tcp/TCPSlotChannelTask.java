/*
 * Shares one ChannelStatusWrapper with the slot channel handler, passing it over in
 * setSlotChannelHandler; this task itself sets only CONNECTING and DISCONNECTED.
 * createEventStrategy reads the handler and the binary destination, so both setters must be called
 * before a connection is made. No remote address is given at construction, so nothing is opened
 * until setRemoteAddress supplies one, as TCPHandleSlotChannelConnectionTask does. forwardMessage
 * sends on the channel kept from initiatingConnectionWith, and only while the status is CONNECTED.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.accesspoint.AccessPointConnectionManager;
import at.draverel.esl.accesspoint.ChannelStatus;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;
import at.draverel.toolkit.tcp.TCPEventStrategy;
import at.draverel.toolkit.tcp.thinap.CommunicationChannelType;
import at.draverel.toolkit.tcp.thinap.PacketDestinationStrategy;
import at.draverel.toolkit.tcp.thinap.TCPEventReceiver;

import java.io.IOException;

/**
 * The slot channel to the communication daemon: opened once an address is set, it does the text
 * handshake through the slot channel handler and then carries the binary slot traffic. Binary
 * packets go to the binary packet destination; forwardMessage sends binary data once the
 * handshake is done.
 */
public class TCPSlotChannelTask extends BaseTCPChannelTask implements AccessPointConnectionManager, TCPEventReceiver {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPSlotChannelTask.class);

    private final int apId;

    /**
     * Final, so every handler that is set receives the same wrapper and the status outlives a
     * handler swap.
     */
    private final ChannelStatusWrapper channelStatus = new ChannelStatusWrapper();

    private volatile SlotChannelHandler slotChannelHandler;

    private volatile PacketDestinationStrategy binaryPacketDestination;

    /**
     * Set when a connection is initiated and cleared when it goes offline; forwardMessage copies
     * it into a local variable so it cannot turn null between the check and the submit.
     */
    private volatile TCPCommunicationChannel currentChannel;

    public TCPSlotChannelTask(int apId, TCPCoreConfig tcpConfig, TCPCore tcpCore, int remotePort) throws IOException {
        super(tcpConfig, tcpCore, remotePort, null);
        this.apId = apId;
    }

    public void setSlotChannelHandler(SlotChannelHandler slotChannelHandler) {
        // The wrapper reaches the handler before the handler becomes visible to
        // createEventStrategy.
        slotChannelHandler.setChannelStatusWrapper(channelStatus);
        this.slotChannelHandler = slotChannelHandler;
    }

    public void setBinaryPacketDestination(PacketDestinationStrategy binaryPacketDestination) {
        this.binaryPacketDestination = binaryPacketDestination;
    }

    /**
     * The next run opens the channel to this address; null closes it.
     */
    public void setRemoteAddress(String remoteAddress) {
        // remoteAddress is the base-class field that was given null in the constructor; this
        // setter changes it after construction.
        this.remoteAddress = remoteAddress;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public ChannelStatus getStatus() {
        return channelStatus.getStatus();
    }

    @Override
    public void forwardMessage(byte[] data, int len, int apId) {
        TCPCommunicationChannel channel = currentChannel;
        // Data for another access point id is refused outright, for example apId 4 on the channel
        // of 2, before the status is checked.
        if (apId != this.apId) {
            logger.error("Dropped data for access point %d on the slot channel of %d.", apId, this.apId);
        } else if (channel == null || channelStatus.getStatus() != ChannelStatus.CONNECTED) {
            logger.debug("Slot channel not ready, dropped %d bytes.", len);
        } else {
            channel.getSource().submit(data, len);
        }
    }

    @Override
    protected void doIfConnected() {
        // the handshake and the binary traffic run on the channel's own events
    }

    @Override
    protected void setConnectionStateToOffline() {
        currentChannel = null;
        channelStatus.slotChannelDisconnected();
    }

    @Override
    protected TCPEventStrategy createEventStrategy() {
        ThinAPProtocolV20Strategy strategy = new ThinAPProtocolV20Strategy(tcpConfig.getInputBufferSize(), CommunicationChannelType.SLOT, apId);
        // Both destinations are read when the strategy is created, so changing them later affects
        // only the next connection.
        strategy.setTextPacketDestinationStrategy(slotChannelHandler);
        strategy.setBinaryPacketDestinationStrategy(binaryPacketDestination);
        strategy.set(this);
        return strategy;
    }

    @Override
    protected void initiatingConnectionWith(TCPCommunicationChannel channel) {
        // Keeps the channel for forwardMessage; the status stays CONNECTING until the handshake is
        // complete.
        currentChannel = channel;
        channelStatus.slotChannelConnecting();
    }

    @Override
    public void channelDisconnectNotice(TCPCommunicationChannel channel) {
        // Logs the address in effect when the notice arrives, which setRemoteAddress may already
        // have changed.
        logger.info("Slot channel to %s closed.", remoteAddress);
        setConnectionStateToOffline();
    }
}
