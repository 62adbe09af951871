/*
 * DatabaseSizeStatistics turns per-table size figures into database totals by summing the list on
 * each call; nothing is cached.
 */
package at.draverel.esl.persistence.maintenance;

import java.util.List;

/**
 * Size of the database, per table.
 */
public class DatabaseSizeStatistics {

    private final List<DatabaseTableSizeStatistic> statistics;

    public DatabaseSizeStatistics(List<DatabaseTableSizeStatistic> statistics) {
        this.statistics = statistics;
    }

    public List<DatabaseTableSizeStatistic> getStatistics() {
        return statistics;
    }

    /**
     * An empty list gives 0 here and in the other sums.
     */
    public long getAllocatedBytes() {
        long bytes = 0;
        for (DatabaseTableSizeStatistic statistic : statistics) {
            bytes += statistic.getAllocatedBytes();
        }
        return bytes;
    }

    public long getFreeBytes() {
        long bytes = 0;
        for (DatabaseTableSizeStatistic statistic : statistics) {
            bytes += statistic.getFreeBytes();
        }
        return bytes;
    }

    public long getRows() {
        long rows = 0;
        for (DatabaseTableSizeStatistic statistic : statistics) {
            rows += statistic.getRows();
        }
        return rows;
    }

    @Override
    public String toString() {
        // KB values use integer division, so 1536 bytes show as 1 KB. The table count is simply
        // the size of the list.
        return String.format("Database size: %d KB (%d KB free) in %d tables with %d rows", getAllocatedBytes() / 1024,
                getFreeBytes() / 1024, statistics.size(), getRows());
    }
}
