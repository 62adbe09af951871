/*
 * DerbyTrimDatabase runs Derby's table compression over every user table of the current schema, in
 * a transaction of its own. It reads the schema name, lists the tables, then calls the procedure
 * chosen by the CompressType once per table before committing. A runtime failure rolls the
 * transaction back and surfaces as DatasetException.
 */
package at.draverel.esl.persistence.maintenance;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.esl.persistence.dataset.TransactionSupplier;
import at.draverel.toolkit.log.ESLLogger;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

/**
 * Gives the unused space of the service's tables back to the file system with Derby's compress
 * procedures.
 */
public class DerbyTrimDatabase {

    static ESLLogger logger = ESLLogger.getLogger(DerbyTrimDatabase.class);

    private static final String TABLE_QUERY = "SELECT t.TABLENAME FROM SYS.SYSSCHEMAS s, SYS.SYSTABLES t"
            + " WHERE s.SCHEMAID = t.SCHEMAID AND t.TABLETYPE = 'T' AND s.SCHEMANAME = CURRENT SCHEMA";

    private final CompressType compressType;

    public DerbyTrimDatabase(CompressType compressType) {
        this.compressType = compressType;
    }

    public void trim(TransactionSupplier transactionSupplier) throws DatasetException {
        // The transaction is opened here and also ended here, by commit or by rollback.
        Transaction<?> transaction = transactionSupplier.newTransaction();
        List<String> tables = new ArrayList<String>();
        try {
            ((Session) transaction.getSession()).doWork(connection -> {
                String schema;
                // The compress procedures need the schema name as an argument, so it is read once
                // up front.
                try (PreparedStatement statement = connection.prepareStatement("VALUES CURRENT SCHEMA"); ResultSet result = statement.executeQuery()) {
                    result.next();
                    schema = result.getString(1);
                }
                // All names are collected before any table is compressed. The list also supplies
                // the count logged at the end.
                try (PreparedStatement statement = connection.prepareStatement(TABLE_QUERY); ResultSet result = statement.executeQuery()) {
                    while (result.next()) {
                        tables.add(result.getString(1));
                    }
                }
                // Any value other than FULL selects the in-place procedure, with its three
                // trailing flags all set to 1.
                String call = compressType == CompressType.FULL ? "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE(?, ?, 1)"
                        : "CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE(?, ?, 1, 1, 1)";
                for (String table : tables) {
                    try (CallableStatement statement = connection.prepareCall(call)) {
                        statement.setString(1, schema);
                        statement.setString(2, table);
                        statement.execute();
                    }
                }
            });
            // The commit follows the last table, so the compression of all tables finishes within
            // one transaction.
            transaction.commit();
        } catch (RuntimeException exc) {
            transaction.rollback();
            throw new DatasetException(exc);
        }
        logger.info("Compressed %d tables (%s)", tables.size(), compressType.getArgument());
    }
}
