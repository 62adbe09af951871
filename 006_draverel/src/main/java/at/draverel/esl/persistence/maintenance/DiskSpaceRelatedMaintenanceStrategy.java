package at.draverel.esl.persistence.maintenance;

import at.draverel.esl.configuration.Config;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;

/**
 * Cleans up like the default strategy, keeping records half as long when the disk of the database is
 * near its limit, and stops the service when the disk is fuller than the limit.
 */
public class DiskSpaceRelatedMaintenanceStrategy extends DatabaseMaintenanceStrategy {

    static ESLLogger logger = ESLLogger.getLogger(DiskSpaceRelatedMaintenanceStrategy.class);

    private static final int WARNING_MARGIN_PERCENT = 10;

    private final File databaseDirectory;

    public DiskSpaceRelatedMaintenanceStrategy(File databaseDirectory) {
        this.databaseDirectory = databaseDirectory;
    }

    /**
     * Percentage of the disk holding the database that is in use.
     */
    public int getDiskUsagePercent() {
        File directory = databaseDirectory.getAbsoluteFile();
        while (directory != null && !directory.exists()) {
            directory = directory.getParentFile();
        }
        if (directory == null || directory.getTotalSpace() == 0) {
            return 0;
        }
        return (int) (100 - directory.getUsableSpace() * 100 / directory.getTotalSpace());
    }

    @Override
    protected int getRetentionDays() {
        int days = super.getRetentionDays();
        if (getDiskUsagePercent() >= Config.getDiskSpaceShutdownThresholdPercent() - WARNING_MARGIN_PERCENT) {
            logger.warn("Disk of the database is %d%% full, keeping records %d days only", getDiskUsagePercent(), Math.max(1, days / 2));
            return Math.max(1, days / 2);
        }
        return days;
    }

    /**
     * Stops the service when the disk holding the database is fuller than the threshold of the settings.
     */
    public void executeShutdownOnExceedingThreshold(Level1Implementation level1) {
        int usage = getDiskUsagePercent();
        int threshold = Config.getDiskSpaceShutdownThresholdPercent();
        if (usage >= threshold) {
            logger.error("Disk of the database is %d%% full (limit %d%%), shutting down the service", usage, threshold);
            level1.shutdown();
        }
    }
}
