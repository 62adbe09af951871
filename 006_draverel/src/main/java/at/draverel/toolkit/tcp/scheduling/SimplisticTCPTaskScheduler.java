/*
 * Runs channel tasks on a fixed pool of named daemon threads, but only for channels that were
 * registered first. register and deregister change a concurrent set that addTask checks on every
 * call. A task is dropped with a debug log once its channel is gone or the pool is shut down.
 */
package at.draverel.toolkit.tcp.scheduling;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Hands each task of a registered channel to a fixed pool in arrival order. Tasks of one channel
 * keep their order only with a single thread.
 */
public class SimplisticTCPTaskScheduler implements TCPTaskScheduler {

    private static final ESLLogger logger = ESLLogger.getLogger(SimplisticTCPTaskScheduler.class);

    private final ExecutorService service;

    private final Set<TCPCommunicationChannel> channels = ConcurrentHashMap.newKeySet();

    public SimplisticTCPTaskScheduler(int threads, String name) {
        // Math.max keeps at least one thread, so a thread count of 0 or -3 still gives a
        // single-thread pool.
        this.service = Executors.newFixedThreadPool(Math.max(1, threads), new NamedThreadFactory(name));
    }

    @Override
    public void addTask(TCPTask task) {
        if (!channels.contains(task.getChannel())) {
            logger.debug("Dropped task of a channel that is not registered.");
            return;
        }
        try {
            service.execute(task);
        } catch (RejectedExecutionException exc) {
            logger.debug("Dropped task, scheduler is shut down.");
        }
    }

    @Override
    public void register(TCPCommunicationChannel channel) {
        channels.add(channel);
    }

    @Override
    public void deregister(TCPCommunicationChannel channel) {
        channels.remove(channel);
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running tasks and discards queued ones. Later addTask calls hit
        // RejectedExecutionException and their tasks are dropped.
        service.shutdownNow();
    }
}
