/*
 * Turns a map of configuration changes into backend tasks and queues each one in the platform
 * storage. It returns one state per task, in the order the tasks were generated. The base
 * generateBackendTasks yields no tasks, so only subclasses that override it queue anything. In
 * synchronous mode, queue polls the stored task state every 250 ms until the state is no longer
 * QUEUED or RUNNING or the deadline passes.
 */
package at.draverel.esl.admin.platform.config.control;

import at.draverel.esl.admin.platform.BackendTaskInfo;
import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Queues backend tasks in the platform storage, where the platform picks them up and records
 * their state. Asynchronous control returns right after queuing (QUEUED); otherwise it waits for
 * the platform until the task is done or the timeout passed (TIMEOUT).
 */
public class DefaultBackendControl implements BackendControl {

    private static final ESLLogger logger = ESLLogger.getLogger(DefaultBackendControl.class);

    /**
     * Used by addBackendTask; 30 seconds gives about 120 polls at the 250 ms interval.
     */
    private static final int DEFAULT_TASK_TIMEOUT_IN_SECONDS = 30;

    private static final long POLL_INTERVAL_IN_MILLIS = 250;

    private final PlatformStorage platformStorage;

    private final boolean asynchronous;

    public DefaultBackendControl(PlatformStorage platformStorage, boolean asynchronous) throws InitializationException {
        if (platformStorage == null) {
            throw new InitializationException("No platform storage for the backend control");
        }
        this.platformStorage = platformStorage;
        this.asynchronous = asynchronous;
    }

    @Override
    public List<BackendTaskStatus> applyConfigurationChanges(Map<Class<?>, String> configurationChanges) throws SerializeException {
        List<BackendTaskStatus> states = new ArrayList<>();
        for (BackendTaskInfo task : generateBackendTasks(configurationChanges)) {
            states.add(addBackendTask(task));
        }
        return states;
    }

    /**
     * No configuration kind is common to every device, so the devices list their own tasks.
     */
    protected List<BackendTaskInfo> generateBackendTasks(Map<Class<?>, String> configurationChanges) {
        // Returns a new empty list, so the base applyConfigurationChanges returns an empty list
        // for any input.
        return new ArrayList<>();
    }

    protected BackendTaskStatus addBackendTask(BackendTaskInfo task) throws SerializeException {
        return addBackendTaskWithTimeout(task, DEFAULT_TASK_TIMEOUT_IN_SECONDS);
    }

    protected BackendTaskStatus addBackendTaskWithTimeout(BackendTaskInfo task, int timeoutInSeconds) throws SerializeException {
        // The 1000L makes the multiplication long, so large timeouts can't overflow int. For
        // example, 30 seconds puts the deadline 30000 ms after now.
        return queue(task, System.currentTimeMillis() + timeoutInSeconds * 1000L);
    }

    protected BackendTaskStatus addBackendTaskWithoutTimeout(BackendTaskInfo task) throws SerializeException {
        // currentTimeMillis never reaches Long.MAX_VALUE, so the loop waits until the platform
        // reports a final state.
        return queue(task, Long.MAX_VALUE);
    }

    private BackendTaskStatus queue(BackendTaskInfo task, long deadline) throws SerializeException {
        long taskId = platformStorage.addBackendTask(task);
        logger.info("Queued backend task %d: %s", taskId, task);
        // The stored state is never read in this branch, so QUEUED is returned even if the
        // platform has already finished the task.
        if (asynchronous) {
            return BackendTaskStatus.QUEUED;
        }
        // Read once before sleeping, so a task that is already finished returns at once without a
        // poll delay.
        BackendTaskStatus status = platformStorage.getBackendTaskStatus(taskId);
        while (status.isPending()) {
            // Checked before each sleep, so the wait can pass the deadline by at most one interval
            // plus one storage read.
            if (System.currentTimeMillis() >= deadline) {
                logger.warn("Backend task %d (%s) did not finish in time", taskId, task);
                return BackendTaskStatus.TIMEOUT;
            }
            try {
                Thread.sleep(POLL_INTERVAL_IN_MILLIS);
            } catch (InterruptedException exc) {
                // Restores the interrupt flag so callers can still see it. The task stays queued
                // in storage, but TIMEOUT is reported.
                Thread.currentThread().interrupt();
                return BackendTaskStatus.TIMEOUT;
            }
            status = platformStorage.getBackendTaskStatus(taskId);
        }
        return status;
    }
}
