package at.draverel.esl.persistence.transaction;

import java.sql.Connection;

import org.hibernate.Session;

/**
 * A transaction that reads without waiting for the locks of others (isolation READ UNCOMMITTED), for
 * statistics and long reads.
 */
public class ReadUncommittedORMTransaction<T extends Session> extends ORMTransaction<T> {

    public ReadUncommittedORMTransaction(T session) {
        super(withIsolation(session, Connection.TRANSACTION_READ_UNCOMMITTED));
    }

    private static <T extends Session> T withIsolation(T session, int level) {
        session.doWork(connection -> connection.setTransactionIsolation(level));
        return session;
    }

    @Override
    protected void close() {
        if (session.isOpen()) {
            withIsolation(session, Connection.TRANSACTION_READ_COMMITTED);
        }
        super.close();
    }
}
