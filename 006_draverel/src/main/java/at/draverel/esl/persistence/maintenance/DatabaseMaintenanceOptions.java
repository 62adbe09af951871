package at.draverel.esl.persistence.maintenance;

/**
 * The maintenance a run of the service was started for; such a run ends once the database is set up
 * and maintained.
 */
public class DatabaseMaintenanceOptions {

    private final boolean shutdownService;
    private final boolean cleanupDatabase;
    private final CompressType compressType;

    public DatabaseMaintenanceOptions(boolean shutdownService, boolean cleanupDatabase, CompressType compressType) {
        this.shutdownService = shutdownService;
        this.cleanupDatabase = cleanupDatabase;
        this.compressType = compressType;
    }

    /**
     * True when the run is a maintenance run, which ends the service after setting up the database.
     */
    public boolean isShutdownService() {
        return shutdownService || cleanupDatabase || compressType != null;
    }

    public boolean isCleanupDatabase() {
        return cleanupDatabase;
    }

    /**
     * The compression asked for, or null.
     */
    public CompressType getCompressType() {
        return compressType;
    }

    public void printMessage() {
        StringBuilder message = new StringBuilder("Database maintenance finished");
        if (cleanupDatabase) {
            message.append(", database cleaned up");
        }
        if (compressType != null) {
            message.append(", database compressed (").append(compressType.getArgument()).append(')');
        }
        System.out.println(message.append("; shutting down service").toString());
    }
}
