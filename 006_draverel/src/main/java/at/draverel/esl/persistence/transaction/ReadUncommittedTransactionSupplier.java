/*
 * Supplier that shares an ORM supplier's session factory but hands out
 * ReadUncommittedORMTransaction. Each session's connection is switched to READ UNCOMMITTED before
 * the transaction begins, and back to READ COMMITTED when the session is closed.
 */
package at.draverel.esl.persistence.transaction;

import at.draverel.esl.persistence.DatasetException;
import at.draverel.esl.persistence.dataset.TransactionSupplier;

import org.hibernate.Session;

public class ReadUncommittedTransactionSupplier extends ORMTransactionSupplier {

    private ReadUncommittedTransactionSupplier(ORMTransactionSupplier supplier) {
        super(supplier.getSessionFactory());
    }

    public static ReadUncommittedTransactionSupplier fromTransactionSupplier(TransactionSupplier supplier) {
        // Throws ClassCastException unless given an ORMTransactionSupplier.
        return new ReadUncommittedTransactionSupplier((ORMTransactionSupplier) supplier);
    }

    @Override
    public ReadUncommittedORMTransaction<Session> newTransaction() throws DatasetException {
        return new ReadUncommittedORMTransaction<Session>(openSession());
    }
}
