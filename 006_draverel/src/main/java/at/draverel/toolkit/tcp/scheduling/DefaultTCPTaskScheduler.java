/*
 * Runs tasks on a fixed thread pool while letting each registered channel have only one task
 * running at a time. addTask puts the task in its channel's queue and starts it if that channel is
 * idle; when the pool finishes a task, afterExecute calls taskFinished, which starts the channel's
 * next queued task. All channel state is guarded by the channels map lock. Tasks for channels that
 * are not registered are dropped, so register must come before addTask.
 */
package at.draverel.toolkit.tcp.scheduling;

import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.tcp.TCPCommunicationChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the tasks of each channel one after the other in arrival order, while different channels
 * run in parallel on the pool.
 */
public class DefaultTCPTaskScheduler implements TCPTaskScheduler {

    private static final ESLLogger logger = ESLLogger.getLogger(DefaultTCPTaskScheduler.class);

    /**
     * Key is the channel and value its queue and running state; the map also serves as the lock
     * object.
     */
    private final Map<TCPCommunicationChannel, ChannelTaskInfo> channels = new HashMap<>();

    private final ThreadPoolExecutor service;

    public DefaultTCPTaskScheduler(int threads, String name) {
        int size = Math.max(1, threads);
        // A thread count of zero or less still gives one thread; the work queue has no bound, so
        // hand-off never blocks.
        this.service = new ThreadPoolExecutor(size, size, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(name)) {
            @Override
            protected void afterExecute(Runnable runnable, Throwable throwable) {
                // Runs on the pool thread after each task, also when the task threw, so a failing
                // task still lets its channel's next task start.
                taskFinished((TCPTask) runnable);
            }
        };
    }

    @Override
    public void addTask(TCPTask task) {
        synchronized (channels) {
            ChannelTaskInfo info = channels.get(task.getChannel());
            if (info == null) {
                logger.debug("Dropped task of a channel that is not registered.");
                return;
            }
            info.queueTask(task);
            executeNext(info);
        }
    }

    private void taskFinished(TCPTask task) {
        synchronized (channels) {
            ChannelTaskInfo info = channels.get(task.getChannel());
            if (info != null) {
                info.finished(task);
                executeNext(info);
            }
        }
    }

    private void executeNext(ChannelTaskInfo info) {
        // Only one task per channel is in flight, which keeps that channel's tasks in arrival
        // order.
        if (!info.anyTaskInProgress() && info.hasQueuedTasks()) {
            try {
                info.execute();
            } catch (RejectedExecutionException exc) {
                logger.debug("Dropped task, scheduler is shut down.");
            }
        }
    }

    @Override
    public void register(TCPCommunicationChannel channel) {
        synchronized (channels) {
            // Registering a channel again replaces its entry, and any tasks queued under the old
            // entry are discarded.
            channels.put(channel, new ChannelTaskInfo(service));
        }
    }

    @Override
    public void deregister(TCPCommunicationChannel channel) {
        synchronized (channels) {
            channels.remove(channel);
        }
    }

    @Override
    public void shutdown() {
        // shutdownNow interrupts running tasks and discards tasks in the pool's queue; later
        // starts are rejected and logged in executeNext.
        service.shutdownNow();
    }
}
