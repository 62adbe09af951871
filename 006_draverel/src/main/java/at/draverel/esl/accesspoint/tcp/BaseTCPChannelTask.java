/*
 * Keeps one TCP channel to remoteAddress:remotePort alive across repeated calls to run. Each run
 * does one step. If there is no channel and an address is set, it builds one and starts
 * connecting. If the channel is closed or the address has been cleared, it tears the channel down
 * and reports offline. If the channel is connected, it calls doIfConnected. Subclasses supply the
 * event strategy, the offline and connected hooks, and a hook that sees each new channel before it
 * connects.
 */
package at.draverel.esl.accesspoint.tcp;

import at.draverel.esl.core.ESLProcessingTask;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;
import at.draverel.toolkit.tcp.TCPCore;
import at.draverel.toolkit.tcp.TCPCoreConfig;
import at.draverel.toolkit.tcp.TCPEventStrategy;

import java.io.IOException;

public abstract class BaseTCPChannelTask implements ESLProcessingTask {

    private static final ESLLogger logger = ESLLogger.getLogger(BaseTCPChannelTask.class);

    protected final TCPCoreConfig tcpConfig;

    protected final TCPCore tcpCore;

    protected final int remotePort;

    /**
     * Volatile, so another thread's write is seen by the next run; setting it to null makes that
     * run shut the channel down and go offline.
     */
    protected volatile String remoteAddress;

    /**
     * A null value means there is no channel; only run creates, shuts down and clears it.
     */
    protected TCPCommunicationChannel communicationChannel;

    public BaseTCPChannelTask(TCPCoreConfig tcpConfig, TCPCore tcpCore, int remotePort, String remoteAddress) throws IOException {
        this.tcpConfig = tcpConfig;
        this.tcpCore = tcpCore;
        this.remotePort = remotePort;
        this.remoteAddress = remoteAddress;
        this.communicationChannel = null;
    }

    protected abstract void doIfConnected();

    protected abstract void setConnectionStateToOffline();

    protected abstract TCPEventStrategy createEventStrategy();

    protected abstract void initiatingConnectionWith(TCPCommunicationChannel channel);

    @Override
    public void run() throws Exception {
        if (communicationChannel != null) {
            // After teardown the field is null, so reconnecting takes a second run with a non-null
            // address.
            if (communicationChannel.isClosed() || remoteAddress == null) {
                communicationChannel.shutdown();
                communicationChannel = null;
                setConnectionStateToOffline();
            } else if (communicationChannel.isConnected()) {
                doIfConnected();
            }
        } else if (remoteAddress != null) {
            communicationChannel = new TCPCommunicationChannel(tcpConfig);
            // The strategy is created before the creation check, so it is simply discarded when
            // channel creation fails.
            TCPEventStrategy tcpEventStrategy = createEventStrategy();
            if (communicationChannel.creationSuccessful()) {

                // Registration, the protocol strategy and the subclass hook all come before
                // establishConnection, so the channel is fully set up when the connection attempt
                // starts.
                tcpCore.register(communicationChannel);
                communicationChannel.setProtocolStrategy(tcpEventStrategy);
                initiatingConnectionWith(communicationChannel);
                communicationChannel.establishConnection(remoteAddress, remotePort, tcpCore);
                logger.info("Initiated the connection to: [%s - %d]", remoteAddress, remotePort);
            } else {
                // A failed creation is handled like a lost channel: shut down, cleared and
                // reported offline, so the next run tries again.
                communicationChannel.shutdown();
                communicationChannel = null;
                setConnectionStateToOffline();
            }
        }
    }
}
