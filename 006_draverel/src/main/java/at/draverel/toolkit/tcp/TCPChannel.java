package at.draverel.toolkit.tcp;

import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Represents a channel to be used by a TCP client that can also be shutdown.
 */
public abstract class TCPChannel implements Shutdownable {
	
	private static ESLLogger logger = ESLLogger.getLogger(TCPChannel.class);

	protected SelectionKey key;
	protected Lock interestOpLock = new ReentrantLock();
	
	/**
	 * Adds the {@code op} to the interest set of the {@link SelectionKey}.
	 * @param op operation to be added to the interest set
	 */
	void addInterestOp(int op) {
		try {
			interestOpLock.lock();
			// Reading and then setting interestOps is not atomic. The lock keeps concurrent add
			// and remove calls from losing each other's bits.
			key.interestOps(key.interestOps() | op);
		} catch (Exception e) {
			logger.logExceptionIfDebugEnabled(e);
		} finally {
			interestOpLock.unlock();
		}

	}

	/**
	 * Removes the {@code op} from the interest set of the {@link SelectionKey}.
	 * @param op operation to be removed from the interest set
	 */
	void removeInterestOp(int op) {
		try {
			interestOpLock.lock();
			// Clears only the bits of op and keeps all others.
			key.interestOps(key.interestOps() & (~op));
		} catch (Exception e) {
			logger.logExceptionIfDebugEnabled(e);
		} finally {
			interestOpLock.unlock();
		}
	}
	
	/**
	 * @return {@code true} if the creation of the channel was successful
	 */
	public abstract boolean creationSuccessful();
	
	/**
	 * Registers the current channel with the passed selector.
	 *  @param selector selector to register with
	 *  @return the {@link SelectionKey} of this channel
	 */
	public SelectionKey registerWith(Selector selector) {
		// None of the listed exceptions is rethrown. The caller gets whatever key holds after
		// register, which may be null if registration never succeeded.
		try {
			register(selector);
		} catch (ClosedSelectorException cse) {
			logger.error("The selector with which we are trying to register is already closed.");
			logger.logExceptionIfDebugEnabled(cse);
		} catch (IllegalBlockingModeException ibme) {
			logger.error("The channel is in blocking mode.");
			logger.logExceptionIfDebugEnabled(ibme);
		} catch (IllegalSelectorException ise) {
			logger.error("The selector does not match with the channel.");
			logger.logExceptionIfDebugEnabled(ise);
		} catch (CancelledKeyException cke) {
			logger.error("Trying to register a channel, whose key has previouslly been canceled, but not yet removed by the select operation.");
			logger.logExceptionIfDebugEnabled(cke);
		} catch (IllegalArgumentException iae) {
			logger.error("Trying to register an operation not supported by this channel.");
			logger.logExceptionIfDebugEnabled(iae);
		} catch (ClosedChannelException cce) {
			logger.error("The channel being registered is already closed.");
			logger.logExceptionIfDebugEnabled(cce);
		}
		return key;
	}
	
	/**
	 * Closes the underlying connections and channels of the {@link TCPChannel}.
	 */
	@Override
	public abstract void shutdown();
	
	/**
	 * Closes the passed {@code channel} after canceling the key if necessary.
	 * @param channel channel to be closed.
	 */
	protected void close(Closeable channel) {
		// The key is cancelled first so the selector stops reporting this channel. This happens
		// even when channel is null.
		if (key != null) {
			key.cancel();
		}
		
		if (channel != null) {
			try {
				channel.close();
			} catch (IOException closeIoe) {
				// A failed close is logged and not rethrown.
				logger.logException(closeIoe);
			}
		}
	}
	
	/**
	 * Registers the underlying channel with the passed {@code selector}.
	 *  @param selector selector to register with
	 */
	protected abstract void register(Selector selector) throws ClosedChannelException;
}
