package at.draverel.esl.persistence.transaction;

import org.hibernate.Session;

/**
 * The transaction a database cleanup deletes in; its statements are sent in batches.
 */
public class DatabaseCleanupTransaction<T extends Session> extends ORMTransaction<T> {

    private static final int BATCH_SIZE = 100;

    public DatabaseCleanupTransaction(T session) {
        super(session);
        session.setJdbcBatchSize(BATCH_SIZE);
    }
}
