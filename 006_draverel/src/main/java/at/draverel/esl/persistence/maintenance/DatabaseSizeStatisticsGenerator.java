/*
 * DatabaseSizeStatisticsGenerator collects disk usage and row counts for each table of the current
 * schema and wraps them in a DatabaseSizeStatistics. It uses a JDBC connection borrowed from the
 * transaction's Hibernate session. The space query sums pages times page size per table, and each
 * result row triggers a separate COUNT(*) on the same connection.
 */
package at.draverel.esl.persistence.maintenance;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.transaction.ReadUncommittedORMTransaction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the size of each table of the service's schema from the Derby space table and counts its rows.
 */
public class DatabaseSizeStatisticsGenerator {

    /**
     * TABLETYPE 'T' limits the result to user tables, and grouping merges the several space rows
     * one table can yield.
     */
    private static final String SPACE_QUERY = "SELECT t.TABLENAME, SUM(d.NUMALLOCATEDPAGES * d.PAGESIZE), SUM(d.NUMFREEPAGES * d.PAGESIZE)"
            + " FROM SYS.SYSSCHEMAS s, SYS.SYSTABLES t, TABLE (SYSCS_DIAG.SPACE_TABLE(s.SCHEMANAME, t.TABLENAME)) d"
            + " WHERE s.SCHEMAID = t.SCHEMAID AND t.TABLETYPE = 'T' AND s.SCHEMANAME = CURRENT SCHEMA"
            + " GROUP BY t.TABLENAME ORDER BY t.TABLENAME";

    public DatabaseSizeStatistics updateStatistics(ReadUncommittedORMTransaction<?> transaction) throws DatasetException {
        List<DatabaseTableSizeStatistic> statistics = new ArrayList<DatabaseTableSizeStatistic>();
        try {
            // doWork lends the session's JDBC connection. Hibernate turns an SQLException raised
            // inside into a runtime exception, which is wrapped below.
            transaction.getSession().doWork(connection -> {
                try (PreparedStatement statement = connection.prepareStatement(SPACE_QUERY); ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        String table = result.getString(1);
                        // The row count runs while the space result set is still open on the same
                        // connection.
                        statistics.add(new DatabaseTableSizeStatistic(table, countRows(connection, table), result.getLong(2), result.getLong(3)));
                    }
                }
            });
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
        return new DatabaseSizeStatistics(statistics);
    }

    private static long countRows(Connection connection, String table) throws SQLException {
        // The name is double-quoted with inner quotes doubled, so its stored case is kept exactly.
        // For example, A"B becomes "A""B".
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM \"" + table.replace("\"", "\"\"") + "\"");
                ResultSet result = statement.executeQuery()) {
            result.next();
            return result.getLong(1);
        }
    }
}
