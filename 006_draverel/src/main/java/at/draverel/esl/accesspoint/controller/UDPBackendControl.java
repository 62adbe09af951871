/*
 * Answers the access point platform's backend requests for an access point that the controller
 * runs. Each request goes through fail, which logs a warning naming the task and returns FAILED,
 * so no task is started.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.esl.admin.platform.config.control.AccessPointBackendControl;
import at.draverel.toolkit.log.ESLLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the access point platform's backend control, for an access point run by the
 * controller: there is no platform behind it, so every backend task fails.
 */
public class UDPBackendControl implements AccessPointBackendControl {

    private static final ESLLogger logger = ESLLogger.getLogger(UDPBackendControl.class);

    @Override
    public List<BackendTaskStatus> applyConfigurationChanges(Map<Class<?>, String> configurationChanges) {
        // One FAILED status per changed configuration class, in the map's key order; an empty map
        // gives an empty list.
        List<BackendTaskStatus> states = new ArrayList<>();
        for (Class<?> configuration : configurationChanges.keySet()) {
            states.add(fail("apply " + configuration.getSimpleName()));
        }
        return states;
    }

    @Override
    public BackendTaskStatus initFirmwareUpdate(String firmwareFilename) {
        return fail("firmware update");
    }

    @Override
    public BackendTaskStatus initCommunicationDaemonRestart() {
        return fail("communication daemon restart");
    }

    @Override
    public BackendTaskStatus initCommunicationDaemonShutdown() {
        return fail("communication daemon shutdown");
    }

    @Override
    public BackendTaskStatus initCreateESLEnvironmentFile() {
        return fail("create ESL environment file");
    }

    /**
     * Used by every request, so the log names each refused task; it is static because it needs no
     * instance state.
     */
    private static BackendTaskStatus fail(String task) {
        logger.warn("Backend task '%s' is not available on a controlled thin access point", task);
        return BackendTaskStatus.FAILED;
    }
}
