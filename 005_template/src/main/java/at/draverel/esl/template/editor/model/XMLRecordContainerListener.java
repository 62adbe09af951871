package at.draverel.esl.template.editor.model;

/**
 * Listener that is used by {@link XMLRecordsContainer} implementations to notify about changes to the records
 */
public interface XMLRecordContainerListener {

    /**
     * Listener for notification that a new record was added
     *
     * @param id ID of the added record
     */
    void recordAdded(String id);

    /**
     * Listener for notification that a record was removed
     *
     * @param id ID of the removed record
     */
    void recordRemoved(String id);

    /**
     * Listener for notification that all records were removed
     */
    void allRecordsRemoved();
}
