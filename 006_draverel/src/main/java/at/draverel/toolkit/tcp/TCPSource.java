/*
 * Binds one communication channel to the core that runs its work, letting callers query the local
 * port and queue writes or a close as tasks on that core rather than touching the channel
 * directly.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;

import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPSource {

    private static final ESLLogger logger = ESLLogger.getLogger(TCPSource.class);

    private final TCPCore core;
    private final TCPCommunicationChannel channel;

    public TCPSource(final TCPCore core, final TCPCommunicationChannel channel) {
        this.core = core;
        this.channel = channel;
    }

    public TCPCore getCore() {
        return core;
    }

    public TCPCommunicationChannel getChannel() {
        return channel;
    }

    /**
     * Returns -1 when the readable channel is neither a socket nor a server socket channel, or
     * when its socket is not bound and has no local address.
     */
    public int getLocalPort() {
        InetSocketAddress address = null;
        if (channel.getReadableChannel() instanceof SocketChannel) {
            address = (InetSocketAddress) ((SocketChannel)channel.getReadableChannel()).socket().getLocalSocketAddress();
        } else if (channel.getReadableChannel() instanceof ServerSocketChannel) {
            address = (InetSocketAddress) ((ServerSocketChannel)channel.getReadableChannel()).socket().getLocalSocketAddress();
        } else {
            logger.error("Was unable to retrieve local port, channel type not valid.");
        }

        return address != null ? address.getPort() : -1;
    }

    public void submit(final byte[] dataArray, final int dataLengthInBytes) {
        // The three-argument WriteTask leaves the task time at 0.
        core.submit(new WriteTask(channel, dataArray, dataLengthInBytes));
    }

    public void submitClose() {
        core.submit(new CloseTask(channel));
    }

}
