/*
 * Wraps a non-blocking server socket that listens for TCP connections and turns each accepted
 * socket into a TCPCommunicationChannel. The constructor opens the socket and bind() attaches it
 * to an address. register() then adds it to a selector with accept interest and itself as the
 * attachment, which lets TCPSelector cast the key back and call accept().
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

public class TCPServerChannel extends TCPChannel {

    private static ESLLogger logger = ESLLogger.getLogger(TCPServerChannel.class);

    private ServerSocketChannel channel;
    /**
     * Asked for a new strategy on every accepted connection.
     */
    private ProtocolStrategyFactory strategyFactory;
    private TCPCoreConfig config;

    public TCPServerChannel(TCPCoreConfig config, ProtocolStrategyFactory strategyFactory) {
        this.config = config;
        this.strategyFactory = strategyFactory;
        initializeChannel();
    }

    /**
     * Returns false when the address cannot be resolved or the socket bind fails with one of the
     * caught errors, logging the cause.
     */
    public boolean bind(String addressToListenOn, int portToListenOn) {
        boolean bindSuccessful = false;
        SocketAddress address = createAddress(addressToListenOn, portToListenOn);
        // An unresolvable address must not fall back to an ephemeral port
        if (address == null) {
            return false;
        }

        try {
            channel.socket().bind(address);
            bindSuccessful = true;
        } catch (IllegalArgumentException iae) {
            logger.error("The SocketAddress type is not supported.");
            logger.logException(iae);
        } catch (SecurityException se) {
            logger.error("Lisening on port %d, not allowed by security manager.", portToListenOn);
        } catch (IOException ioe) {
            logger.error("The socket bind operation failed.");
            logger.logException(ioe);
        }
        return bindSuccessful;
    }

    private SocketAddress createAddress(String addressToListenOn, int portToListenOn) {
        SocketAddress address = null;
        try {
            // "*" becomes a null InetAddress, which InetSocketAddress treats as the wildcard
            // address, so the socket listens on all local interfaces; any other string is resolved
            // as a host name or literal IP.
            address = new InetSocketAddress(addressToListenOn.equals("*") ?
                    null : InetAddress.getByName(addressToListenOn),
                    portToListenOn);
        } catch (SecurityException se) {
            logger.error("The security manager does not allow resolving of hostname = %s", addressToListenOn);
            logger.logException(se);
        } catch (UnknownHostException uhe) {
            logger.error("No IP address could be found for the hostname=%s", addressToListenOn);
            logger.logException(uhe);
        }
        // Stays null when resolution fails, which bind() checks for.
        return address;
    }


    /**
     * Returns null both when no connection is pending, as a non-blocking accept does, and when
     * accepting fails; TCPSelector treats null as nothing to register.
     */
    public TCPCommunicationChannel accept() {
        TCPCommunicationChannel tcpChannel = null;
        try {
            SocketChannel newSocketChannel = channel.accept();
            if (newSocketChannel == null) {
                return null;
            }
            tcpChannel = new TCPCommunicationChannel(config, newSocketChannel);
            // Each connection gets its own strategy from the factory before TCPSelector registers
            // it with the core.
            tcpChannel.setProtocolStrategy(strategyFactory.createNew());
        } catch (SecurityException se) {
            logSecurityException(se);
        } catch (AsynchronousCloseException ace) {
            logger.info("Connection was closed by another thread.");
        } catch (ClosedChannelException cce) {
            logger.info("Trying to operate on a closed channel.");
        } catch (IOException ioe) {
            logger.error("Got I/O exception trying to accept a connection.");
            logger.logExceptionIfDebugEnabled(ioe);
            // Unlike the closed-channel cases above, a general I/O error makes this server close
            // its own listening channel.
            close(channel);
        }

        return tcpChannel;
    }

    private void logSecurityException(SecurityException se) {
        InetSocketAddress localAddress = (InetSocketAddress) channel.socket().getLocalSocketAddress();

        // The local address is null while the socket is unbound, in which case nothing is logged.
        if (localAddress != null) {
            logger.error("The security manager does not seem to allow the acceptance of remote TCP " +
                    "connections to: %s:%d.", localAddress.getHostName(), localAddress.getPort());
            logger.logException(se);
        }
    }

    @Override
    public boolean creationSuccessful() {
        // False only when opening the server socket threw, leaving the field null.
        return channel != null;
    }

    @Override
    public void shutdown() {
        close(channel);
    }

    protected void initializeChannel() {
        try {
            channel = ServerSocketChannel.open();
            try {
                // The channel must be non-blocking before it can be registered with a selector; a
                // failure here is logged but the channel is kept.
                channel.configureBlocking(false);
            } catch (IOException ioe) {
                logger.error("Problem configuring socket channel.");
                logger.logExceptionIfDebugEnabled(ioe);
            }
        } catch (IOException ioe) {
            logger.logException(ioe);
        }
    }

    @Override
    protected void register(Selector selector) throws ClosedChannelException {
        // Attaches this object to the key so TCPSelector can cast the attachment back to
        // TCPServerChannel when the key becomes acceptable.
        key = channel.register(selector, SelectionKey.OP_ACCEPT, this);
    }
}
