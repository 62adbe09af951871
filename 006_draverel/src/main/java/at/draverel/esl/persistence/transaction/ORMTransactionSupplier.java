/*
 * Base transaction supplier: for every transaction it opens a new Hibernate session from its
 * factory and wraps it in an ORMTransaction.
 */
package at.draverel.esl.persistence.transaction;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.TransactionSupplier;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public class ORMTransactionSupplier implements TransactionSupplier {

    private final SessionFactory sessionFactory;

    public ORMTransactionSupplier(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Exposed so the cleanup and read-uncommitted suppliers can build on the same factory.
     */
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    protected Session openSession() throws DatasetException {
        try {
            // Each call opens a separate session; runtime failures from the factory are rethrown
            // as DatasetException.
            return sessionFactory.openSession();
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    @Override
    public ORMTransaction<Session> newTransaction() throws DatasetException {
        return new ORMTransaction<Session>(openSession());
    }
}
