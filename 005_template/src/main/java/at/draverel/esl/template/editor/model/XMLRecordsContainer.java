package at.draverel.esl.template.editor.model;

import java.util.Collection;

/**
 * Defines a container for {@link XMLRecordInterface} instances.
 */
public interface XMLRecordsContainer {

    /**
     * Closes all document and notifies the listeners
     *
     * @return
     */
    boolean closeAllRecords();

    /**
     * Closes the current record and notifies the listeners
     *
     * @return
     */
    boolean closeCurrentRecord();

    /**
     * Saves the currently active record.
     *
     * @return <code>true</code> if the record was saved, <code>false</code> if saving failed or if there was no
     * record to be saved.
     */
    boolean saveCurrentRecord();

    /**
     * Saves all records
     *
     * @return <code>true</code> if all files were written. <code>false</code> if any error occurred during saving the
     * files
     */
    boolean saveAllRecords();

    /**
     * Returns the current record
     *
     * @return <code>null</code> if no record can be returned
     */
    XMLRecordInterface getCurrentRecord();

    /**
     * The selection index, or -1 in the file-based container when nothing is selected.
     */
    int getCurrentRecordIndex();

    /**
     * The number of records held, whether or not one is selected.
     */
    int getTotalRecordsCount();

    /**
     * Returns and selects the next <code>XMLRecordInterface</code> if one exists.
     *
     * @return The next record or <code>null</code> if there is no next record.
     */
    XMLRecordInterface getNextRecord();

    /**
     * Returns and selects the previous record, or null when there is none before the current one.
     */
    XMLRecordInterface getPreviousRecord();

    /**
     * Tells whether getNextRecord would find a record to move to.
     */
    boolean hasNextRecord();

    /**
     * Tells whether getPreviousRecord would find a record to move to.
     */
    boolean hasPreviousRecord();

    /**
     * True as soon as at least one record is held, even with nothing selected.
     */
    boolean hasRecords();

    /**
     * Checks if the container has a record with the provided ID
     *
     * @param id
     * @return
     */
    boolean hasRecord(String id);

    /**
     * Returns all {@link XMLRecordInterface} instances
     *
     * @return
     */
    Collection<XMLRecordInterface> getAllRecords();

    /**
     * Closes a record
     *
     * @param recordInterface
     * @return
     */
    boolean closeRecord(XMLRecordInterface recordInterface);

    /**
     * Returns and selects the first record
     *
     * @return
     */
    XMLRecordInterface getFirstRecord();

    /**
     * Returns and selects the last record, or null when the implementation finds nothing to move
     * to.
     */
    XMLRecordInterface getLastRecord();

    /**
     * Selects a record by using the ID
     *
     * @param identifier
     * @return
     */
    XMLRecordInterface setRecordSelected(String identifier);

    /**
     * Removes a record from the container without notification
     *
     * @param record
     */
    void removeRecord(XMLRecordInterface record);

    /**
     * Adds a {@link XMLRecordContainerListener} instance to the container
     *
     * @param listener
     */
    void addRecordListener(XMLRecordContainerListener listener);

    /**
     * Returns all listeners
     *
     * @return
     */
    Collection<XMLRecordContainerListener> getListeners();

    /**
     * Reloads the current record
     *
     */
    void reloadCurrentRecord();

}
