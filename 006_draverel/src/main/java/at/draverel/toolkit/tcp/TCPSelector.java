package at.draverel.toolkit.tcp;

import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Runs one NIO selector loop: select, dispatch the ready keys, start queued outgoing connections,
 * then check connection timeouts. The loop ends on a stop request or on the first failed select,
 * and then the selector is closed.
 */
public class TCPSelector implements Runnable {

    private static ESLLogger logger = ESLLogger.getLogger(TCPSelector.class);

    private volatile boolean hasStopped = false;
    private Selector selector;
    private volatile boolean stopExecution = false;
    private TCPCore tcpCore;
    /**
     * Other threads add to this list through addConnectionToEstablish. The selector thread drains
     * it while holding the list's lock, because iterating a synchronized list requires that lock.
     */
    private List<TCPCommunicationChannel> connectionsToInitiate = Collections.synchronizedList(new LinkedList<TCPCommunicationChannel>());

    public TCPSelector(TCPCore tcpCore) throws IOException {
        this.tcpCore = tcpCore;
        selector = openSelector();
    }

    /**
     * Returns true when select failed; the run loop stops at the first failure.
     */
    private boolean doSelection() {

        //Consider the selection to be failed unless proven otherwise.
        boolean selectionFailed = true;

        try {

            //select() will block until something is selected or the selection timeout passes
            selector.select(tcpCore.getConfig().getSelectionTimeout());

            //select() returned without an error
            selectionFailed = false;

        } catch (IOException ioe) {
            logger.error("Got I/O error when doing selection.");
            logger.logExceptionIfDebugEnabled(ioe);
        } catch (ClosedSelectorException cse) {
            logger.error("Got ClosedSelectorException when selecting.");
            logger.logExceptionIfDebugEnabled(cse);
        }
        return selectionFailed;
    }

    /**
     * Handles selection keys that have been marked as selected. Will either
     * handle an event immediately or push the work off to the TCPCore.
     */
    private void handleSelectionKeys() {
        Set<SelectionKey> keys = selector.selectedKeys();
        Iterator<SelectionKey> iterator = keys.iterator();

        // One timestamp is shared by every ReadTask created from this batch of keys.
        long taskCreationTime = System.currentTimeMillis();
        while (iterator.hasNext()) {

            SelectionKey key = iterator.next();
            // Remove key so it is not handled on the next select
            iterator.remove();

            // Each key is handled in its own try, so an exception on one key only logs and the
            // remaining keys are still handled.
            try {
                if (key.isValid()) {
                    if (key.isAcceptable()) {

                        // Only TCPServerChannel registers OP_ACCEPT, and it attaches itself, so
                        // this cast holds for accept keys.
                        TCPServerChannel channel = (TCPServerChannel) key.attachment();

                        //accept() returns null if accepting the connection failed
                        TCPCommunicationChannel newChannel = channel.accept();

                        if (newChannel != null) {
                            //we've got the connection, notify the app of the newly accepted connection!
                            tcpCore.register(newChannel);
                            newChannel.doAfterWasAccepted(tcpCore, selector);
                        }

                    } else if (key.isConnectable()) {

                        TCPCommunicationChannel channel = (TCPCommunicationChannel) key.attachment();
                        if (channel.finishConnecting(selector) == ConnectionEstablished.YES) {
                            channel.doAfterSuccesfullyConnected(tcpCore);
                        } else {
                            channel.doAfterConnectAttemptFailed(tcpCore);
                        }

                    } else if (key.isReadable()) {

                        TCPCommunicationChannel channel = (TCPCommunicationChannel) key.attachment();

                        //we have to remove the READ interest here. Any code doing a
                        //selector.select() after we've selected but before we've
                        //read the event (on another thread) will get an immediate
                        //return even if no new events have occurred, this is due to
                        //the level triggered nature of the NIO select.
                        //Continued read interest will be handled by the TCP-Core.
                        channel.removeInterestOp(SelectionKey.OP_READ);

                        tcpCore.submit(new ReadTask(channel, taskCreationTime));

                    } else if (key.isWritable()) {

                        TCPCommunicationChannel channel = (TCPCommunicationChannel) key.attachment();
                        tcpCore.submit(new WriteTask(channel));
                    }
                }

            } catch (Exception e) {
                logger.error("Got exception handling selection keys!");
                logger.logException(e);
            }
        }
    }

    /**
     * Called on the selector thread after key handling, so connect() and the callbacks run on the
     * same thread as select().
     */
    private void handleConnectionsToInitiate() {
        synchronized (connectionsToInitiate) {
            Iterator<TCPCommunicationChannel> it = connectionsToInitiate.iterator();
            while (it.hasNext()) {
                try {
                    TCPCommunicationChannel channel = it.next();
                    ConnectionEstablished retValue = channel.connect(selector);
                    if (retValue == ConnectionEstablished.YES) {
                        channel.doAfterSuccesfullyConnected(tcpCore);
                    } else if (retValue == ConnectionEstablished.ERROR) {
                        channel.doAfterConnectAttemptFailed(tcpCore);
                    }
                    // The channel is removed whatever the result. If connect() or a callback
                    // throws first, the channel stays queued and is retried on the next loop pass.
                    it.remove();
                } catch (Exception e) {
                    logger.logException(e);
                }
            }
        }
    }

    /**
     * Returns a snapshot of selector.keys(), or null if copying throws. Copying the live key set
     * from this thread can fail while keys change.
     */
    private ArrayList<SelectionKey> createArrayListFrom(Set<SelectionKey> keys) {
        ArrayList<SelectionKey> copyOfKeySet = null;
        try {
            copyOfKeySet = new ArrayList<SelectionKey>(selector.keys());
        } catch (Exception e) {
            //Catching a general run-time exception since copying the key set may fail
            logger.logExceptionIfDebugEnabled(e);
        }
        return copyOfKeySet;
    }

    private void checkForConnectionTimeouts() {

        ArrayList<SelectionKey> copyOfKeySet = null;

        // Up to 3 copy attempts; if all of them fail, timeouts are not checked on this pass.
        for (int idx = 0; idx < 3; idx++) {
            copyOfKeySet = createArrayListFrom(selector.keys());
            if (copyOfKeySet != null) {
                break;
            }
        }

        if (copyOfKeySet == null) {
            return;
        }

        // One time value is used for every channel in this pass.
        long currentTime = System.currentTimeMillis();

        // Iterating the copy means keys registered or cancelled meanwhile do not disturb the loop.
        for (SelectionKey key : copyOfKeySet) {
            try {
                if (key.attachment() instanceof TCPCommunicationChannel) {

                    TCPCommunicationChannel channel = (TCPCommunicationChannel) key.attachment();
                    channel.checkForConnectionTimeoutAndHandle(currentTime);
                }
            } catch (Exception e) {
                logger.logException(e);
            }
        }
    }

    private boolean hasStopped() {
        return hasStopped;
    }

    private Selector openSelector() throws IOException {
        Selector selector = null;
        selector = Selector.open();
        return selector;
    }

    public void addConnectionToEstablish(TCPCommunicationChannel channel) {
        connectionsToInitiate.add(channel);
    }

    public void register(TCPChannel channel) {
        channel.registerWith(selector);
    }

    @Override
    public void run() {
        logger.info("TCP-Selector started.");
        // Without a selector there is nothing to do
        if (selector == null) {
            hasStopped = true;
            return;
        }

        // doSelection() returning true ends the loop just as a stop request does, so a failed
        // select also shuts the selector down.
        while (!stopExecution && !doSelection()) {

            handleSelectionKeys();

            handleConnectionsToInitiate();

            checkForConnectionTimeouts();
        }

        // The selector is closed before hasStopped is set, so stopExecution() returns only after
        // the close.
        try {
            selector.close();
        } catch (IOException ioe) {
            logger.error("Got I/O error closing selector.");
            logger.logExceptionIfDebugEnabled(ioe);
        }
        hasStopped = true;
        logger.info("TCP-Selector stopped.");
    }

    /**
     * Blocks the caller until run() has finished, polling every 100 ms. Only run() sets
     * hasStopped, so this waits for at least the remaining selection timeout.
     */
    public void stopExecution() {
        logger.info("TCP-Selector stopping execution.");
        stopExecution = true;
        //Busy-wait for the selector loop to end execution
        while (!hasStopped()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }
}
