/*
 * Access point variant of backend control. It turns changed configuration classes into named
 * backend tasks and implements the one-off operations of AccessPointBackendControl.
 * generateBackendTasks walks the keys of the change map and adds one task for each recognised
 * class, then appends whatever the shared base generates. Each init method wraps a fixed task
 * name, and for a firmware update also the file name, in a BackendTaskInfo and hands it to
 * addBackendTask, returning the resulting status.
 */
package at.draverel.esl.admin.platform.config.control;

import at.draverel.esl.admin.platform.BackendTaskInfo;
import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.esl.admin.platform.config.accesspoint.AutoConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.BroadcastConfiguration;
import at.draverel.esl.admin.platform.config.accesspoint.WirelessConfiguration;
import at.draverel.esl.admin.platform.config.network.NetworkConfiguration;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.msp.MSPConfiguration;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultAccessPointBackendControl extends DefaultBackendControl implements AccessPointBackendControl {

    /**
     * Constructor of class {@link DefaultAccessPointBackendControl}.
     *
     * @param platformStorage The {@link PlatformStorage}.
     * @param asynchronous    If backend tasks should be executed asynchronously.
     * @throws InitializationException If the initialization fails.
     */
    public DefaultAccessPointBackendControl(final PlatformStorage platformStorage,
                                            final boolean asynchronous) throws InitializationException {
        super(platformStorage, asynchronous);
    }

    @Override
    protected List<BackendTaskInfo> generateBackendTasks(final Map<Class<?>, String> configurationChanges) {
        // The capacity is only a size hint. Unrecognised classes add nothing here, and the base
        // may add more tasks.
        final List<BackendTaskInfo> tasks = new ArrayList<>(configurationChanges.size());

        // Only the keys are read here; the whole map, values included, is passed on to the base.
        // Task order follows the map's key iteration order.
        for (Class<?> configurationChange : configurationChanges.keySet()) {
            // Compares Class objects by identity, so a subclass of one of these configurations
            // does not match.
            if (configurationChange == NetworkConfiguration.class) {
                tasks.add(new BackendTaskInfo("NetworkTask"));
            } else if (configurationChange == AutoConfiguration.class) {
                tasks.add(new BackendTaskInfo("AutoConfigTask"));
            } else if (configurationChange == WirelessConfiguration.class) {
                tasks.add(new BackendTaskInfo("WirelessTask"));
            } else if (configurationChange == MSPConfiguration.class) {
                tasks.add(new BackendTaskInfo("MSPTask"));
            } else if (configurationChange == BroadcastConfiguration.class) {
                tasks.add(new BackendTaskInfo("BroadcastTask"));
            }
        }

        // Base tasks are appended after the access-point tasks, so the access-point tasks always
        // come first in the list.
        tasks.addAll(super.generateBackendTasks(configurationChanges));

        return tasks;
    }

    @Override
    public BackendTaskStatus initFirmwareUpdate(final String firmwareFilename) throws SerializeException {
        // The firmware file name is passed through unchanged as the task's argument.
        return addBackendTask(new BackendTaskInfo("FirmwareUpdateTask", firmwareFilename));
    }

    @Override
    public BackendTaskStatus initCommunicationDaemonRestart() throws SerializeException {
        return addBackendTask(new BackendTaskInfo("CommunicationDaemonRestartTask"));
    }

    @Override
    public BackendTaskStatus initCommunicationDaemonShutdown() throws SerializeException {
        return addBackendTask(new BackendTaskInfo("CommunicationDaemonShutdownTask"));
    }

    @Override
    public BackendTaskStatus initCreateESLEnvironmentFile() throws SerializeException {
        return addBackendTask(new BackendTaskInfo("CreateESLEnvironmentFileExecutableTask"));
    }
}
