/*
 * Wraps one non-blocking socket connection, either accepted or opened outward, and drives its life
 * cycle for the core and the selector. An outgoing connection goes through establishConnection,
 * then connect and, while the handshake is pending, finishConnecting; the do-after hooks pass each
 * outcome to the protocol strategy through the TCPSource. Reads hand decoding to the strategy,
 * while writes move queued packets through a fixed output buffer and switch OP_WRITE interest on
 * or off. A last-activity timestamp feeds the timeout check, and close always ends in a disconnect
 * event that fires at most once and deregisters the channel from the core.
 */
package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.scheduling.ConnectionId;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.channels.UnsupportedAddressTypeException;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TCPCommunicationChannel extends TCPChannel {

    private static ESLLogger logger = ESLLogger.getLogger(TCPCommunicationChannel.class);

    private SocketChannel channel;

    /**
     * Packets waiting for room in outputBuffer, oldest first; only touched inside write while
     * writeLock is held.
     */
    private Queue<TCPQueueElement> writeQueue;

    private TCPEventStrategy protocolStrategy;

    /**
     * writeLock serializes every write call, because the queue, the buffer and the not-ready flag
     * are shared between them; readLock serializes decoding by the protocol strategy.
     */
    private Lock writeLock = new ReentrantLock();
    private Lock readLock = new ReentrantLock();

    /**
     * True after a write left bytes unsent or a packet only partly buffered; while set, ordinary
     * write calls only enqueue and wait for a selector-triggered write.
     */
    private boolean channelNotReadyToWrite;

    /**
     * Kept in fill mode between write calls; bytes that could not be sent stay at its front after
     * compact.
     */
    private ByteBuffer outputBuffer;

    private TCPSource source;

    private TCPCoreConfig config;

    /**
     * Volatile so the thread running the timeout check sees updates made by other threads. A
     * lastActivityTime of 0 means no activity has been recorded yet, which disables the timeout.
     */
    private volatile long lastActivityTime;
    private volatile long connectionTimeoutInMs;
    /**
     * Set once the disconnect callback has run; getAndSet makes that callback one-shot.
     */
    private AtomicBoolean closeEventCallbackDone = new AtomicBoolean(false);

    /**
     * Remote endpoint for an outgoing connection; stays null for accepted channels.
     */
    private SocketAddress targetAddress;

    private ConnectionId identifier;

    public TCPCommunicationChannel(TCPCoreConfig config) {
        init(config, null);
    }

    public TCPCommunicationChannel(TCPCoreConfig config, SocketChannel providedChannel) {
        init(config, providedChannel);
    }

    /**
     * The output buffer gets the same size that is requested for the socket send buffer.
     */
    private void init(TCPCoreConfig config, SocketChannel providedChannel) {
        this.config = config;
        initializeChannel(providedChannel);
        writeQueue = new LinkedList<>();
        outputBuffer = ByteBuffer.allocate(config.getOutputBufferSize());
        outputBuffer.order(ByteOrder.LITTLE_ENDIAN);

        connectionTimeoutInMs = config.getConnectionTimeout();
        lastActivityTime = 0;
        targetAddress = null;
    }

    public void setProtocolStrategy(TCPEventStrategy protocolStrategy) {
        this.protocolStrategy = protocolStrategy;
    }

    public TCPEventStrategy getProtocolStrategy() {
        return protocolStrategy;
    }

    /**
     * The core calls this during registration; source must be set before strategy callbacks or the
     * disconnect path use it.
     */
    void setSource(TCPCore tcpCore) {
        this.source = new TCPSource(tcpCore, this);
    }

    public TCPSource getSource() {
        return this.source;
    }

    public ReadableByteChannel getReadableChannel() {
        return this.channel;
    }

    @Override
    public boolean creationSuccessful() {
        // False when SocketChannel.open failed in initializeChannel and left channel null.
        return channel != null;
    }

    /**
     * Registers an accepted socket for reads with this object as the key attachment and starts the
     * timeout clock. If the channel is already closed, it closes and fires the disconnect event
     * instead of calling the strategy.
     */
    public void doAfterWasAccepted(TCPCore tcpCore, Selector selector) {
        this.lastActivityTime = System.currentTimeMillis();
        try {
            key = channel.register(selector, SelectionKey.OP_READ, this);
            protocolStrategy.doAfterWasAccepted(source);
        } catch (ClosedChannelException e) {
            close(channel);
            logger.warn("Trying to operate on a closed channel.");
            sendDisconnectEvent();
        }
    }

    public void doAfterSuccesfullyConnected(TCPCore tcpCore) {
        this.lastActivityTime = System.currentTimeMillis();
        protocolStrategy.doAfterSuccesfullyConnected(source);
    }

    public void doAfterConnectAttemptFailed(TCPCore tcpCore) {
        // Only the first failure sets the timestamp, so retries don't extend the timeout. Example:
        // failures at 1000 and 5000 ms keep 1000; with a 15000 ms timeout a check at 17000 closes
        // the channel.
        if (this.lastActivityTime <= 0) {
            this.lastActivityTime = System.currentTimeMillis();
        }
        protocolStrategy.doAfterConnectAttemptFailed(source);
    }

    /**
     * Only records the address and queues the channel with the core; connect reads targetAddress
     * later. A host that cannot be resolved here shows up in connect as
     * UnresolvedAddressException.
     */
    public void establishConnection(String remoteAddress, int targetPort, TCPCore core) {
        targetAddress = new InetSocketAddress(remoteAddress, targetPort);
        core.addConnectionToEstablish(this);
    }

    /**
     * Completes a pending connect: YES switches interest from OP_CONNECT to OP_READ, NO means the
     * handshake is still in progress, and ERROR means the channel was closed.
     */
    public ConnectionEstablished finishConnecting(Selector selector) {
        ConnectionEstablished retValue = ConnectionEstablished.ERROR;
        try {
            if (channel.finishConnect()) {
                key.interestOps(SelectionKey.OP_READ);
                retValue = ConnectionEstablished.YES;
            } else {
                retValue = ConnectionEstablished.NO;
            }
        } catch (NoConnectionPendingException ncpe) {
            close(channel);
            logger.error("Tryed to finish establishing a connection but not initiating it beforehand. Indicates a programming error.");
            logger.logException(ncpe);
        } catch (AsynchronousCloseException ace) {
            close(channel);
            logger.warn("Connection was closed by another thread.");
            sendDisconnectEvent();
        } catch (ClosedChannelException cce) {
            close(channel);
            logger.warn("Trying to operate on a closed channel.");
            sendDisconnectEvent();
        } catch (IOException ioe) {
            close(channel);
            logger.logExceptionIfDebugEnabled(ioe);
        }
        return retValue;
    }

    /**
     * An immediate connection registers for reads and returns YES; otherwise the channel registers
     * for OP_CONNECT so finishConnecting can complete it, and NO is returned. Any failure closes
     * the channel and returns ERROR.
     */
    ConnectionEstablished connect(Selector selector) {
        ConnectionEstablished retValue = ConnectionEstablished.ERROR;
        try {
            if (channel.connect(targetAddress)) {
                retValue = ConnectionEstablished.YES;
                key = channel.register(selector, SelectionKey.OP_READ, this);
            } else {
                retValue = ConnectionEstablished.NO;
                key = channel.register(selector, SelectionKey.OP_CONNECT, this);
            }
        } catch (UnresolvedAddressException uae) {
            close(channel);
            logger.error("Could not resolve address, connecting to: [%s]", targetAddress);
            logger.logExceptionIfDebugEnabled(uae);
        } catch (UnsupportedAddressTypeException uate) {
            close(channel);
            logger.error("Address type is not supported: [%s]", targetAddress);
            logger.logExceptionIfDebugEnabled(uate);
        } catch (SecurityException se) {
            close(channel);
            logger.error("Access to remote address not allowed: [%s]", targetAddress);
            logger.logExceptionIfDebugEnabled(se);
        } catch (IOException ioe) {
            close(channel);
            logger.info("Got I/O error initiating connection to: [%s]", targetAddress);
            logger.logExceptionIfDebugEnabled(ioe);
        }
        return retValue;
    }

    /**
     * Any exception from the strategy counts as a failed read. A failed read closes the channel; a
     * successful one refreshes the timeout clock.
     */
    public void read() {

        //Let the protocol strategy read and decode the incoming data
        boolean readSuccesful = false;
        try {
            readLock.lock();
            readSuccesful = protocolStrategy.readAndDecode(source);
        } catch (Exception e) {
            logger.logException(e);
        } finally {
            readLock.unlock();
        }

        try {
            // Restores read interest so the selector reports further data; this happens even after
            // a failed read, before the close.
            addInterestOp(SelectionKey.OP_READ);
        } catch (Exception e) {
            logger.logException(e);
        }

        if (!readSuccesful) {
            logger.debug("Closing channel because read was not successful!");
            close(channel);
        } else {
            this.lastActivityTime = System.currentTimeMillis();
            if (logger.isDebugEnabled() && protocolStrategy != null) {
                logger.debug("Done read for = %d!", protocolStrategy.getApId());
            }
        }
    }

    @Override
    public void shutdown() {
        close(channel);
    }

    private void initializeChannel(SocketChannel providedChannel) {
        // If open throws, channel stays null and creationSuccessful reports false; configuration
        // errors are only logged and the channel is kept. Non-blocking mode is required for
        // selector registration, and the OS may adjust the requested buffer sizes, hence both
        // values are logged.
        try {
            channel = providedChannel != null ? providedChannel : SocketChannel.open();
            try {
                channel.configureBlocking(false);
                channel.socket().setReceiveBufferSize(config.getInputBufferSize());
                channel.socket().setSendBufferSize(config.getOutputBufferSize());
                channel.socket().setTcpNoDelay(true);
                logger.info("Expected receive buffer size = %d, actual receive buffer size = %d.", config.getInputBufferSize(), channel.socket().getReceiveBufferSize());
                logger.info("Expected send buffer size = %d, actual send buffer size = %d.", config.getOutputBufferSize(), channel.socket().getSendBufferSize());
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
        //DO NOTHING HERE - NEW SOCKET CHANNELS SHOULD ONLY HAVE THE OP_READ FLAG SET WHEN REGISTERING WITH THE SELECTOR
    }

    /**
     * Used for a selector write event: flushes queued and buffered bytes even while
     * channelNotReadyToWrite is set.
     */
    void write() {
        write(null, 0, true);
    }

    /**
     * Ordinary send: buffers and flushes at once when the channel is ready, otherwise only
     * enqueues.
     */
    void write(byte[] data, int dataLengthInBytes) {
        write(data, dataLengthInBytes, false);
    }

    private void write(byte[] dataArray, int dataLengthInBytes, boolean isTriggeredBySelectorWriteEvent) {
        //At most 10 packets are queued; further packets are dropped
        try {
            writeLock.lock();

            if (writeQueue.size() > 1) {
                logger.debug("WriteQueueSize = %d.", writeQueue.size());
            }

            if (channelNotReadyToWrite) {
                logger.debug("channelNotReadyToWrite = true, isTriggeredBySelectorWriteEvent = %b",isTriggeredBySelectorWriteEvent);
            }

            // Example with a 65536-byte buffer and one 100000-byte packet: transferTo copies 65536
            // bytes and returns false, the packet stays queued with transfered at 65536, OP_WRITE
            // is requested, and later selector-triggered calls send the remaining 34464 bytes.
            if (!channelNotReadyToWrite || isTriggeredBySelectorWriteEvent) {

                if (dataArray != null && writeQueue.size() < 10) {
                    writeQueue.add(new TCPQueueElement(dataArray, dataLengthInBytes));
                }

                boolean wholePacketInOutputBuffer = true;
                while (!writeQueue.isEmpty()) {
                    TCPQueueElement element = writeQueue.peek();
                    if (!element.transferTo(outputBuffer)) {
                        wholePacketInOutputBuffer = false;
                        break;
                    }
                    writeQueue.remove(); //Done with the queue element
                }

                // Switch to drain mode; the limit now covers every buffered byte, including
                // leftovers from an earlier partial write.
                outputBuffer.flip();

                //TCP - Write output buffer to the TCP channel
                int bytesWritten = channel.write(outputBuffer);

                // Every buffered byte was sent and the queue is empty, so writability is no longer
                // watched; a writable socket would otherwise keep waking the selector.
                if (wholePacketInOutputBuffer && (bytesWritten >= outputBuffer.limit())) {
                    channelNotReadyToWrite = false;
                    removeInterestOp(SelectionKey.OP_WRITE);
                } else {
                    //Either we could not write all the output buffer contents to the channel or there was not enough space in the buffer for the queued packet.
                    //The rest is written once the selector reports the channel as writable.

                    logger.info("Could not write all the output buffer contents to the channel or the whole packet could not be copied to the output buffer. To write: %d, writen: %d.", outputBuffer.limit(), bytesWritten);

                    channelNotReadyToWrite = true;
                    addInterestOp(SelectionKey.OP_WRITE);
                }
                // Back to fill mode with unsent bytes moved to the front, so the next call appends
                // after them.
                outputBuffer.compact();

            } else {
                // The channel is busy, so the packet only waits in the queue for the next
                // selector-triggered write.
                if (writeQueue.size() < 10) {
                    writeQueue.add(new TCPQueueElement(dataArray, dataLengthInBytes));
                }
            }

        } catch (NotYetConnectedException nyce) {
            // Only channel.write throws this, after the flip; return to fill mode and keep the bytes.
            outputBuffer.compact();
            logger.error("Tried to write to a channel that has not yet been connected.");
        } catch (AsynchronousCloseException ace) {
            // The channel is already closed at this point, so only the disconnect event is sent.
            logger.info("Connection was closed by another thread.");
            sendDisconnectEvent();
        } catch (ClosedChannelException cce) {
            logger.info("Trying to operate on a closed channel.");
            sendDisconnectEvent();
        } catch (IOException ioe) {
            // Other errors close the channel, which also fires the disconnect event.
            logger.logException(ioe);
            close(channel);
        } catch (Exception e) {
            logger.logException(e);
            close(channel);
        } finally {
            writeLock.unlock();
        }
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    /**
     * Runs the strategy's disconnect callback and the deregistration from the core at most once,
     * for whichever thread or close path gets here first.
     */
    private void sendDisconnectEvent() {
        boolean callbackDone = closeEventCallbackDone.getAndSet(true);
        if (!callbackDone) {
            logger.info("Closing commChannel = %d.", identifier != null ? identifier.getId() : -1);
            if (protocolStrategy != null) {
                protocolStrategy.detectedDisconnect(this);
            }
            if (source != null) {
                source.getCore().deregister(this);
            }
        }
    }

    /**
     * Reports whether the disconnect event has fired, not the socket's own state.
     */
    public boolean isClosed() {
        return closeEventCallbackDone.get();
    }

    @Override
    protected void close(Closeable channel) {
        // Every close also fires the disconnect event.
        super.close(channel);
        sendDisconnectEvent();
    }

    public boolean canConnect() {
        // True only for an open channel with no connection and no pending attempt, the state in
        // which SocketChannel.connect may be called.
        return channel.isOpen() && !channel.isConnected() && !channel.isConnectionPending();
    }

    public boolean isConnected() {
        return channel.isOpen() && channel.isConnected();
    }

    public boolean isConnectionPending() {
        return channel.isConnectionPending();
    }

    /**
     * Timed out only when both timeout and timestamp are positive and more than timeout ms have
     * passed. Example: timeout 10000, last activity 1000, now 12000 gives an age of 11000 > 10000,
     * so true. A timestamp at or after currentTime returns false instead of a negative age.
     */
    private boolean hasConnectionTimedOut(long currentTime) {
        long tempTime = lastActivityTime;
        long timeout = connectionTimeoutInMs;
        if (timeout > 0 && tempTime > 0) {
            if (tempTime >= currentTime) {
                return false;
            }

            return (currentTime - tempTime) > timeout;
        }
        return false;
    }

    public void checkForConnectionTimeoutAndHandle(long currentTime) {
        if (hasConnectionTimedOut(currentTime)) {
            if (identifier != null) {
                logger.info("Connection with ID = %d, has timed out and will be closed!", identifier.getId());
            } else {
                logger.info("Connection without an identifier timed out!");
            }
            close(channel);
        }
    }

    public ConnectionId getIdentifier() {
        return identifier;
    }

    public void setIdentifier(ConnectionId identifier) {
        this.identifier = identifier;
    }

    /**
     * Returns -1 while no protocol strategy is set.
     */
    public int getApId() {
        if (protocolStrategy != null) {
            return protocolStrategy.getApId();
        } else {
            return -1;
        }
    }

    /**
     * Restarts the clock so the new timeout counts from now rather than from older activity.
     */
    public void setConnectionTimeout(long newConnectionTimeout) {
        this.connectionTimeoutInMs = newConnectionTimeout;
        this.lastActivityTime = System.currentTimeMillis();
    }

}
