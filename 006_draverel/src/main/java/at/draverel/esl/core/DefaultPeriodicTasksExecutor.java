package at.draverel.esl.core;

import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs all added tasks one after the other on one thread, first at start and then every
 * getReloadTime() milliseconds after the previous round ended. A failing task is logged and does
 * not stop the others.
 */
public abstract class DefaultPeriodicTasksExecutor implements Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(DefaultPeriodicTasksExecutor.class);

    private final List<ESLProcessingTask> tasks = new CopyOnWriteArrayList<>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "PeriodicTasks");
        thread.setDaemon(true);
        return thread;
    });

    public abstract long getReloadTime();

    public void addProcessingTask(ESLProcessingTask task) {
        tasks.add(task);
    }

    public void start() {
        executor.scheduleWithFixedDelay(this::runTasks, 0, getReloadTime(), TimeUnit.MILLISECONDS);
    }

    private void runTasks() {
        for (ESLProcessingTask task : tasks) {
            try {
                task.run();
            } catch (Throwable exc) {
                logger.error("Periodic task %s failed: %s", task.getClass().getSimpleName(), exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
    }
}
