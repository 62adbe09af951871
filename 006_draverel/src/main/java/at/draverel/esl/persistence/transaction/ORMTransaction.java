/*
 * Wraps a Hibernate session and the transaction begun on it at construction. Commit and rollback
 * both end by closing the session, so each instance serves exactly one unit of work.
 */
package at.draverel.esl.persistence.transaction;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.Transaction;
import at.draverel.toolkit.log.ESLLogger;

import org.hibernate.Session;

/**
 * A Hibernate session with its transaction; commit and rollback close the session.
 */
public class ORMTransaction<T extends Session> implements Transaction<T> {

    static ESLLogger logger = ESLLogger.getLogger(ORMTransaction.class);

    protected final T session;
    private final org.hibernate.Transaction transaction;

    public ORMTransaction(T session) {
        this.session = session;
        this.transaction = session.beginTransaction();
    }

    @Override
    public T getSession() {
        return session;
    }

    @Override
    public void commit() throws DatasetException {
        try {
            transaction.commit();
        } catch (RuntimeException exc) {
            // A failed commit is rolled back and then rethrown as DatasetException; rollback
            // closes the session itself, so the close in finally finds it closed and does nothing.
            rollback();
            throw new DatasetException(exc);
        } finally {
            close();
        }
    }

    @Override
    public void rollback() {
        try {
            // The isActive check stops a second rollback after a commit or an earlier rollback; a
            // rollback failure is only logged, and the session is still closed.
            if (transaction.isActive()) {
                transaction.rollback();
            }
        } catch (RuntimeException exc) {
            logger.warn("Rollback failed: %s", exc.getMessage());
        } finally {
            close();
        }
    }

    protected void close() {
        if (session.isOpen()) {
            session.close();
        }
    }
}
