/*
 * Appliance variant of backend control. It turns changed configuration classes into named backend
 * tasks and offers maintenance operations that are queued as tasks. generateBackendTasks checks
 * each key of the change map, adds one task for each recognised class, then appends the base
 * class's tasks. The remaining methods build a BackendTaskInfo from a fixed name and an optional
 * argument, then pass it to one of three base queueing methods. addBackendTask is used for
 * keystore updates and the reboot variants. addBackendTaskWithTimeout with 120 seconds is used for
 * the two clear operations that do not reboot. addBackendTaskWithoutTimeout is used for backup,
 * export, import and database maintenance.
 */
package at.draverel.esl.admin.platform.config.control;

import at.draverel.esl.admin.platform.BackendTaskInfo;
import at.draverel.esl.admin.platform.BackendTaskStatus;
import at.draverel.esl.admin.platform.config.LowFrequencyDriverConfiguration;
import at.draverel.esl.admin.platform.config.ServiceLevelConfiguration;
import at.draverel.esl.admin.platform.config.network.MultiNetworkInterfaceConfiguration;
import at.draverel.esl.admin.platform.config.network.NetworkConfiguration;
import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.admin.platform.config.vpn.ClientVPNConfiguration;
import at.draverel.esl.persistence.maintenance.CompressType;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DefaultApplianceBackendControl extends DefaultBackendControl {

    /**
     * The longer timeout time in seconds.
     */
    private static final int LONGER_TASK_TIMEOUT_IN_SECONDS = 120;

    /**
     * Constructor of class {@link DefaultApplianceBackendControl}.
     *
     * @param platformStorage The {@link PlatformStorage}.
     * @param asynchronous    If backend tasks should be executed asynchronously.
     * @throws InitializationException If the initialization fails.
     */
    public DefaultApplianceBackendControl(final PlatformStorage platformStorage,
                                          final boolean asynchronous) throws InitializationException {
        super(platformStorage, asynchronous);
    }

    @Override
    protected List<BackendTaskInfo> generateBackendTasks(final Map<Class<?>, String> configurationChanges) {
        final List<BackendTaskInfo> tasks = new ArrayList<>(configurationChanges.size());

        for (Class<?> configurationChange : configurationChanges.keySet()) {
            // Both network configuration classes map to the same NetworkTask name. A change map
            // holding both keys therefore yields two NetworkTask entries.
            if (configurationChange == MultiNetworkInterfaceConfiguration.class) {
                tasks.add(new BackendTaskInfo("NetworkTask"));
            } else if (configurationChange == NetworkConfiguration.class) {
                tasks.add(new BackendTaskInfo("NetworkTask"));
            } else if (configurationChange == LowFrequencyDriverConfiguration.class) {
                tasks.add(new BackendTaskInfo("LowFrequencyTask"));
            } else if (configurationChange == ServiceLevelConfiguration.class) {
                tasks.add(new BackendTaskInfo("ServiceLevelTask"));
            } else if (configurationChange == ClientVPNConfiguration.class) {
                tasks.add(new BackendTaskInfo("ClientVPNTask"));
            }
        }

        // Base tasks are appended after the appliance-specific ones.
        tasks.addAll(super.generateBackendTasks(configurationChanges));

        return tasks;
    }

    public BackendTaskStatus initClearData() throws SerializeException {
        // Uses the 120-second timeout, unlike initClearDataAndReboot, which goes through plain
        // addBackendTask.
        return addBackendTaskWithTimeout(new BackendTaskInfo("ClearDataTask"), LONGER_TASK_TIMEOUT_IN_SECONDS);
    }

    public BackendTaskStatus createBackup(final String backupFolder) throws SerializeException {
        // The folder path becomes the task argument. Backup creation, restore and verification all
        // use the no-timeout queueing.
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("CreateBackupTask", backupFolder));
    }

    public BackendTaskStatus restoreBackup(final String backupFile) throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("RestoreBackupTask", backupFile));
    }

    public BackendTaskStatus verifyBackup(final String backupFile) throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("VerifyBackupTask", backupFile));
    }

    public BackendTaskStatus initKeyStoreUpdate(final String keyStoreFile) throws SerializeException {
        // The keystore file path is the task argument, queued through plain addBackendTask.
        return addBackendTask(new BackendTaskInfo("UpdateKeyStoreTask", keyStoreFile));
    }

    public BackendTaskStatus initClearAllAndReboot() throws SerializeException {
        // The reboot variants of the clear operations use plain addBackendTask rather than the
        // longer timeout.
        return addBackendTask(new BackendTaskInfo("ClearAllAndRebootTask"));
    }

    public BackendTaskStatus initClearDataAndReboot() throws SerializeException {
        return addBackendTask(new BackendTaskInfo("ClearDataAndRebootTask"));
    }

    public BackendTaskStatus initClearAll() throws SerializeException {
        return addBackendTaskWithTimeout(new BackendTaskInfo("ClearAllTask"), LONGER_TASK_TIMEOUT_IN_SECONDS);
    }

    public BackendTaskStatus exportData(final String exportFile) throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("ExportDataTask", exportFile));
    }

    public BackendTaskStatus exportDataAndRestart(final String exportFile) throws SerializeException {
        // Takes the same export file argument as exportData but queues the restart variant of the
        // task.
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("ExportDataAndRestartTask", exportFile));
    }

    public BackendTaskStatus importData(final String importFile) throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("ImportDataTask", importFile));
    }

    public BackendTaskStatus cleanupDatabase() throws SerializeException {
        // Database and data maintenance tasks carry no argument and are queued without a timeout.
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("CleanupDbTask"));
    }

    public BackendTaskStatus cleanupData() throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("CleanupDataTask"));
    }

    public BackendTaskStatus purgeDatabase() throws SerializeException {
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("PurgeDbTask"));
    }

    public BackendTaskStatus compressDatabase(final CompressType compressType) throws SerializeException {
        // The task argument comes from compressType.getArgument(). A null compressType throws
        // NullPointerException before anything is queued.
        return addBackendTaskWithoutTimeout(new BackendTaskInfo("CompressDbTask", compressType.getArgument()));
    }

}
