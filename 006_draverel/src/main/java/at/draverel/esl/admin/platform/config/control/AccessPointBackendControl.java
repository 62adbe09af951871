package at.draverel.esl.admin.platform.config.control;

import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.toolkit.xml.SerializeException;

/**
 * Access-point-specific backend operations added to BackendControl: each call queues one named
 * task, such as a firmware update, a communication daemon restart or shutdown, or environment file
 * creation, and returns that task's status.
 */
public interface AccessPointBackendControl extends BackendControl {

    BackendTaskStatus initFirmwareUpdate(String firmwareFilename) throws SerializeException;

    BackendTaskStatus initCommunicationDaemonRestart() throws SerializeException;

    BackendTaskStatus initCommunicationDaemonShutdown() throws SerializeException;

    BackendTaskStatus initCreateESLEnvironmentFile() throws SerializeException;

}
