package at.draverel.esl.admin.platform.config.storage;

import at.draverel.esl.admin.platform.BackendTaskInfo;
import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.toolkit.xml.SerializeException;

/**
 * Persistent store of the platform: named values (system attributes, configuration) and the
 * queue of backend tasks that the platform runs.
 */
public interface PlatformStorage {

    /**
     * Null when nothing is stored under the key.
     */
    String getValue(String key) throws SerializeException;

    /**
     * A null value removes the key.
     */
    void setValue(String key, String value) throws SerializeException;

    /**
     * Queues the task and returns its id.
     */
    long addBackendTask(BackendTaskInfo task) throws SerializeException;

    BackendTaskStatus getBackendTaskStatus(long taskId) throws SerializeException;
}
