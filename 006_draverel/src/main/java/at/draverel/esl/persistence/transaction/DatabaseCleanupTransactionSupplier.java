/*
 * Transaction supplier for database cleanup. It shares the session factory of an existing ORM
 * supplier and wraps each new session in a DatabaseCleanupTransaction, which sets a JDBC batch
 * size of 100.
 */
package at.draverel.esl.persistence.transaction;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.TransactionSupplier;

import org.hibernate.Session;

public class DatabaseCleanupTransactionSupplier extends ORMTransactionSupplier {

    private DatabaseCleanupTransactionSupplier(ORMTransactionSupplier supplier) {
        super(supplier.getSessionFactory());
    }

    public static DatabaseCleanupTransactionSupplier fromTransactionSupplier(TransactionSupplier supplier) {
        // The argument must be an ORMTransactionSupplier, or the cast throws ClassCastException.
        return new DatabaseCleanupTransactionSupplier((ORMTransactionSupplier) supplier);
    }

    @Override
    public DatabaseCleanupTransaction<Session> newTransaction() throws DatasetException {
        return new DatabaseCleanupTransaction<Session>(openSession());
    }
}
