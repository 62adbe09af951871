/*
 * DatabaseTableSizeStatistic is an immutable holder for one table's row count and its allocated
 * and free bytes, as read by DatabaseSizeStatisticsGenerator.
 */
package at.draverel.esl.persistence.maintenance;

/**
 * Rows and disk space of one table.
 */
public class DatabaseTableSizeStatistic {

    private final String tableName;
    private final long rows;
    private final long allocatedBytes;
    private final long freeBytes;

    public DatabaseTableSizeStatistic(String tableName, long rows, long allocatedBytes, long freeBytes) {
        this.tableName = tableName;
        this.rows = rows;
        this.allocatedBytes = allocatedBytes;
        this.freeBytes = freeBytes;
    }

    public String getTableName() {
        return tableName;
    }

    public long getRows() {
        return rows;
    }

    public long getAllocatedBytes() {
        return allocatedBytes;
    }

    public long getFreeBytes() {
        return freeBytes;
    }

    @Override
    public String toString() {
        // Integer division truncates, so 2047 bytes show as 1 KB and anything under 1024 bytes
        // shows as 0.
        return String.format("Table %s: %d rows, %d KB (%d KB free)", tableName, rows, allocatedBytes / 1024, freeBytes / 1024);
    }
}
