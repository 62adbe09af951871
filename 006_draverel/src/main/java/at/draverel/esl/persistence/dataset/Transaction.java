package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.DatasetException;

/**
 * A unit of work on the datasets; T is the session it works in.
 */
public interface Transaction<T> {

    T getSession();

    void commit() throws DatasetException;

    /**
     * Rolls back and closes; failures are only logged.
     */
    void rollback();
}
