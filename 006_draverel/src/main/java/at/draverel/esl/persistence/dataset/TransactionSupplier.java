/*
 * TransactionSupplier hands out a new Transaction on each call; the caller ends it with commit or
 * rollback.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.DatasetException;

public interface TransactionSupplier {

    Transaction<?> newTransaction() throws DatasetException;
}
