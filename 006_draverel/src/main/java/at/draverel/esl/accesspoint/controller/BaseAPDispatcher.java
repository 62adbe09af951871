/*
 * A daemon thread repeats a cycle: run periodicInitialization, read the running configurations
 * once, let the subclass create and remove clients, then for each configuration send an init
 * message if asked and check the link. Between cycles it waits up to CYCLE_IN_MILLIS on a lock,
 * unless wakeUp has set a flag. Shutdown stops the loop, waits for the thread and then calls
 * innerShutdown.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.AccessPointIF;
import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the links to the thin access points of the running access points: every few seconds, and
 * at once when woken up, it lets the subclass open and close links for the running configurations,
 * sends init messages where the subclass asks for them and checks each link.
 */
public abstract class BaseAPDispatcher<T extends AccessPointIF> implements Runnable, Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(BaseAPDispatcher.class);

    protected static final long CYCLE_IN_MILLIS = 2000;

    /**
     * Volatile, so a model swapped in by setModel is seen by the dispatcher thread on its next
     * cycle.
     */
    protected volatile AccessPointModel<T> model;

    private final Object lock = new Object();
    /**
     * Guarded by lock and cleared after each wait, so a wake-up that arrives during a cycle is not
     * lost but skips the next wait.
     */
    private boolean wokenUp;
    private volatile boolean running;
    /**
     * Ensures shutdown runs only once, even when several threads call it.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();
    private Thread thread;

    public BaseAPDispatcher(AccessPointModel<T> model) {
        this.model = model;
    }

    /**
     * Each call starts a new thread, and shutdown joins only the last one stored.
     */
    public void start() {
        running = true;
        thread = new Thread(this, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public void setModel(AccessPointModel<T> model) {
        this.model = model;
        wakeUp();
    }

    /**
     * Runs the next cycle now, e.g. after an access point was started.
     */
    public void wakeUp() {
        synchronized (lock) {
            wokenUp = true;
            lock.notifyAll();
        }
    }

    @Override
    public void run() {
        while (running) {
            try {
                cycle();
            } catch (RuntimeException exc) {
                logger.warn("Dispatcher cycle failed: %s", exc.toString());
                logger.logExceptionIfDebugEnabled(exc);
            }
            synchronized (lock) {
                try {
                    // Skips the wait when woken during the cycle, or when shutdown has already
                    // cleared running.
                    if (!wokenUp && running) {
                        lock.wait(CYCLE_IN_MILLIS);
                    }
                } catch (InterruptedException exc) {
                    // An interrupt ends the loop for good.
                    break;
                }
                wokenUp = false;
            }
        }
    }

    private void cycle() {
        periodicInitialization();
        Collection<ThinAccessPointConfiguration> runningConfigurations = model.getRunningConfigurations();
        createClientsIfNotPresentFor(runningConfigurations);
        removeClientsWithNoConfigIn(runningConfigurations);
        for (ThinAccessPointConfiguration configuration : runningConfigurations) {
            if (shouldSendInitMessage(configuration)) {
                try {
                    sendInitMessage(configuration);
                } catch (IOException exc) {
                    logger.warn("Could not send init message to access point %d (%s)", configuration.getAccessPointId(), exc.getMessage());
                }
            }
            checkConnectionStatus(configuration);
        }
    }

    @Override
    public void shutdown() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        Thread dispatcherThread = thread;
        running = false;
        wakeUp();
        // A thread cannot join itself, so shutdown called on the dispatcher thread does not wait.
        // Otherwise it waits at most 4000 ms, then calls innerShutdown even if a cycle is still
        // running.
        if (dispatcherThread != null && dispatcherThread != Thread.currentThread()) {
            try {
                dispatcherThread.join(CYCLE_IN_MILLIS * 2);
            } catch (InterruptedException exc) {
                Thread.currentThread().interrupt();
            }
        }
        innerShutdown();
    }

    protected abstract void innerShutdown();

    /**
     * Runs first in each cycle; a dispatcher whose setup can change at run time applies it here.
     */
    protected void periodicInitialization() {
    }

    protected abstract void createClientsIfNotPresentFor(Collection<ThinAccessPointConfiguration> runningConfigurations);

    protected abstract void removeClientsWithNoConfigIn(Collection<ThinAccessPointConfiguration> runningConfigurations);

    protected abstract boolean shouldSendInitMessage(ThinAccessPointConfiguration configuration);

    protected abstract void sendInitMessage(ThinAccessPointConfiguration configuration) throws IOException;

    protected abstract void checkConnectionStatus(ThinAccessPointConfiguration configuration);
}
