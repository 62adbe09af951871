/*
 * ORMDataset gives generic data access to one Hibernate entity class. Each method takes the
 * caller's Transaction, unwraps its session, and runs an HQL query or a session call against
 * recordClass. Every runtime failure from Hibernate is rethrown as a checked DatasetException, so
 * callers handle a single exception type. Committing or rolling back stays with whoever owns the
 * transaction.
 */
package at.draverel.esl.persistence.dataset;

import at.draverel.esl.persistence.DatasetException;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * The records of one entity class in the database.
 */
public class ORMDataset<R> {

    protected final Class<R> recordClass;

    public ORMDataset(Class<R> recordClass) {
        this.recordClass = recordClass;
    }

    public Class<R> getRecordClass() {
        return recordClass;
    }

    /**
     * The transaction's session must be a Hibernate Session. Any other session type fails this
     * cast inside the callers' try blocks and so also ends up as a DatasetException.
     */
    protected static Session session(Transaction<?> transaction) {
        return (Session) transaction.getSession();
    }

    public List<R> queryAll(Transaction<?> transaction) throws DatasetException {
        try {
            // The fully qualified class name serves as the HQL entity name. With no records the
            // list is empty.
            return session(transaction).createQuery("from " + recordClass.getName(), recordClass).list();
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    /**
     * The record with the given id, or null.
     */
    public R get(Serializable id, Transaction<?> transaction) throws DatasetException {
        try {
            return session(transaction).get(recordClass, id);
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    public long count(Transaction<?> transaction) throws DatasetException {
        try {
            // count(*) always yields exactly one row, so uniqueResult has a Long to unbox.
            return session(transaction).createQuery("select count(*) from " + recordClass.getName(), Long.class).uniqueResult();
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    /**
     * How many records have each value of the property, sorted by value.
     */
    public Map<Object, Long> countBy(String property, Transaction<?> transaction) throws DatasetException {
        try {
            Map<Object, Long> counts = new LinkedHashMap<Object, Long>();
            for (Object[] row : session(transaction).createQuery("select " + property + ", count(*) from " + recordClass.getName()
                    + " group by " + property + " order by " + property, Object[].class).list()) {
                // The LinkedHashMap keeps the query's order by value. row[0] is the grouped value,
                // which may be null for records without one, and row[1] is its count.
                counts.put(row[0], (Long) row[1]);
            }
            return counts;
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    /**
     * Adds the record, or replaces the one with the same id.
     */
    public void save(R record, Transaction<?> transaction) throws DatasetException {
        try {
            // merge copies the state onto a managed instance rather than attaching the given
            // object. The flush sends the SQL at once, so constraint failures surface here as
            // DatasetException instead of at commit.
            session(transaction).merge(record);
            session(transaction).flush();
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }

    /**
     * Deletes the records whose date property lies before the limit; returns how many.
     */
    public int deleteOlderThan(String dateProperty, Date limit, Transaction<?> transaction) throws DatasetException {
        try {
            // This is a bulk HQL delete, so it bypasses objects already loaded in the session and
            // returns the number of rows removed. Rows whose date is null do not match the <
            // comparison and are kept.
            return session(transaction).createQuery("delete from " + recordClass.getName() + " where " + dateProperty + " < :limit")
                    .setParameter("limit", limit).executeUpdate();
        } catch (RuntimeException exc) {
            throw new DatasetException(exc);
        }
    }
}
