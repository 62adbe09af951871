package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.TemplateEditorPreferences;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Container for {@link XMLFileRecord}s
 */
public class XMLFileRecordsContainer implements XMLRecordsContainer {

    /**
     * Default name for records without file reference
     */
    public static final String DEFAULT_RECORD_NAME = "untitled";

    /**
     * List of current records
     */
    private LinkedList<XMLFileRecord> records;

    /**
     * Current index
     */
    private int currentIndex = -1;

    /**
     * The template model
     */
    private TemplateModel templateModel;
    /**
     * Template editor preferences
     */
    private TemplateEditorPreferences preferences;
    /**
     * XML Toolkit
     */
    private final XMLToolkit xmlToolkit;

    /**
     * Registered listeners
     */
    private HashSet<XMLRecordContainerListener> listeners;

    /**
     * Basic constructor with {@link TemplateModel} and {@link TemplateEditorPreferences}
     *
     * @param templateModel
     * @param preferences
     * @throws InitializationException
     */
    public XMLFileRecordsContainer(TemplateModel templateModel, TemplateEditorPreferences preferences) throws InitializationException {
        this.templateModel = templateModel;
        this.preferences = preferences;
        records = new LinkedList<XMLFileRecord>();

        // Create XML toolkit
        xmlToolkit = new XMLToolkit();
        // A HashSet keeps each listener only once, so registering it twice still gives one call
        // per change, and the call order is not defined.
        listeners = new HashSet<XMLRecordContainerListener>();
    }

    /**
     * Adds a {@link XMLRecordContainerListener} listener to be notified of changes on the container
     *
     * @param listener
     */
    @Override
    public void addRecordListener(XMLRecordContainerListener listener) {
        listeners.add(listener);
    }

    /**
     * Notifies all registered listeners about an added record
     *
     * @param id ID of the added record
     */
    public void notifyRecordAdded(String id) {
        // Listeners run synchronously in hash-set order, not in the order they were registered.
        for (XMLRecordContainerListener listener : listeners) {
            listener.recordAdded(id);
        }
    }

    /**
     * Notifies all registered listeners about a removed record
     *
     * @param id ID of the removed record
     */
    private void notifyRecordRemoved(String id) {
        for (XMLRecordContainerListener listener : listeners) {
            listener.recordRemoved(id);
        }
    }

    /**
     * Notifies all registered listeners about all removed records
     */
    private void notifyAllRecordsRemoved() {
        for (XMLRecordContainerListener listener : listeners) {
            listener.allRecordsRemoved();
        }
    }

    /**
     * Adds a new file record belonging to the specified file. If the file is already open, a warning is reported
     * and nothing is added. The recent records list is only updated if preferences are not ignored.
     * <p/>
     * Optionally notifies about the change
     *
     * @param fileName
     * @param ignorePreferences
     * @param notify            If a change of records should be notified
     */
    public void addRecord(String fileName, boolean ignorePreferences, boolean notify) {

        // check if current file is already opened
        for (XMLFileRecord record : records) {
            // Files are matched by their exact name string. On a match, only a warning is
            // reported, and the current index, the recent list and the listeners are left
            // untouched.
            if (record.getFileName().equals(fileName)) {
                templateModel.addExecutionStatus(new StringElement(String.format("XML Record already opened (%s)", fileName), ExecutionStatusElement.ErrorLevel.WARNING));
                return;
            }
        }
        try {
            // If the record cannot be created, it is reported as an execution status instead of
            // being thrown, and nothing is added because the list is only changed after
            // construction succeeds.
            XMLFileRecord record = new XMLFileRecord(fileName, templateModel, false);
            records.add(record);
            // The new record is always appended and becomes current. For example, with three
            // records the index becomes 2.
            currentIndex = records.size() - 1;
            if (!ignorePreferences) {
                preferences.addRecentRecord(new File(fileName));
            }
            if (notify) {
                // Listeners are told last, after the record is listed and selected, so a listener
                // calling getCurrentRecord already sees the new record.
                notifyRecordAdded(record.getId());
            }
        }
        catch (Exception exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc));
        }
    }

    /**
     * Adds a new file record belonging to the specified file. If the file is already open, a warning is reported
     * and nothing is added.
     * <p/>
     * Notifies listeners about the change
     *
     * @param fileName
     */
    public void addRecord(String fileName) {
        addRecord(fileName, false, true);
    }

    /**
     * Adds a new file record belonging to the specified file without notifying
     *
     * @param fileName
     * @param ignorePreferences
     */
    public void addRecordWithoutNotification(String fileName, boolean ignorePreferences) {
        addRecord(fileName, ignorePreferences, false);
    }

    /**
     * Adds a new file record without any file reference. The record is created from a new empty document.
     */
    public void addNewRecord() {
        try {
            // There is no duplicate check here, so several untitled records can exist side by
            // side. This path always notifies and never touches the recent list.
            XMLFileRecord record = new XMLFileRecord(DEFAULT_RECORD_NAME, xmlToolkit.newDocument());
            records.add(record);
            currentIndex = records.size() - 1;
            // notify about this change
            notifyRecordAdded(record.getId());
        }
        catch (Exception exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc));
        }
    }

    /**
     * Closes all documents and notifies the listeners
     *
     * @return
     */
    @Override
    public boolean closeAllRecords() {
        records.clear();
        // -1 means "no current record", and every getter checks for it.
        currentIndex = -1;
        // notify about change
        notifyAllRecordsRemoved();
        return true;
    }

    /**
     * Closes the current record and notifies the listeners
     *
     * @return
     */
    @Override
    public boolean closeCurrentRecord() {
        // Returns false without notifying when nothing is current, for example when the container
        // is empty and the index is -1.
        if (currentIndex >= 0 && currentIndex < records.size()) {
            XMLFileRecord record = records.get(currentIndex);
            if (currentIndex == records.size()) {
                currentIndex--;
            }
            return closeRecord(record);
        }
        return false;
    }

    /**
     * Checks if the current record can be saved
     *
     * @return
     */
    public boolean canSaveCurrentRecord() {
        if (getCurrentRecord() != null) {
            return ((XMLFileRecord) getCurrentRecord()).canSave();
        }
        else {
            return false;
        }
    }

    /**
     * Checks if the current record can be saved with another filename
     *
     * @return
     */
    public boolean isShowSaveAsCurrentRecord() {
        if (getCurrentRecord() != null) {
            return ((XMLFileRecord) getCurrentRecord()).isShowSaveAs();
        }
        else {
            return false;
        }
    }

    /**
     * Checks if the current record is in a modified state
     *
     * @return
     */
    public boolean isCurrentRecordModified() {
        if (getCurrentRecord() != null) {
            return ((XMLFileRecord) getCurrentRecord()).isModified();
        }
        else {
            return false;
        }
    }

    /**
     * Saves the currently active record.
     *
     * @return <code>true</code> if the record was saved, <code>false</code> if saving failed or if there was no
     * record to be saved.
     */
    @Override
    public boolean saveCurrentRecord() {
        XMLRecordInterface currentRecord = getCurrentRecord();
        if (currentRecord != null) {
            // The cast holds because the list only ever holds XMLFileRecord instances.
            return saveRecord((XMLFileRecord) currentRecord);
        }
        else {
            return false;
        }
    }

    /**
     * Saves a record
     *
     * @param record The record to be saved
     * @return <code>true</code> if the record was saved or <code>false</code> if an exception occurred while saving
     * the file
     */
    private boolean saveRecord(XMLFileRecord record) {
        try {
            // Save errors are reported as execution status and turned into false, never thrown.
            record.saveRecord();
            return true;
        }
        catch (Exception exc) {
            templateModel.addExecutionStatus(new ExceptionElement(exc));
            return false;
        }
    }

    /**
     * Saves all records
     *
     * @return <code>true</code> if all files were written. <code>false</code> if any error occurred during saving the
     * files
     */
    @Override
    public boolean saveAllRecords() {
        boolean returnValue = true;

        Iterator<XMLFileRecord> recordsIterator = records.iterator();
        while (recordsIterator.hasNext()) {
            XMLFileRecord record = recordsIterator.next();
            // Every record is tried even after a failure, and the flag can only change from true
            // to false. For example, if the second of three fails, all three are attempted and the
            // result is false.
            returnValue = saveRecord(record) ? returnValue : false;
        }

        return returnValue;
    }

    /**
     * Not supported for this container
     */
    @Override
    public void reloadCurrentRecord() {
        // NOOP
    }

    /**
     * Returns the current record
     *
     * @return <code>null</code> if no record can be returned
     */
    @Override
    public XMLRecordInterface getCurrentRecord() {
        // Both bounds are checked because the index is -1 when nothing is selected, and
        // removeRecord does not adjust it.
        if (currentIndex >= 0 && currentIndex < records.size()) {
            return records.get(currentIndex);
        }
        return null;
    }

    @Override
    public int getCurrentRecordIndex() {
        // -1 when no record is selected.
        return currentIndex;
    }

    /**
     * Gets the total count of records
     *
     * @return
     */
    @Override
    public int getTotalRecordsCount() {
        return records.size();
    }

    /**
     * Returns and selects the next <code>XMLRecordInterface</code> if one exists.
     *
     * @return The next record or <code>null</code> if there is no next record.
     */
    @Override
    public XMLRecordInterface getNextRecord() {
        if (hasNextRecord()) {
            // Moves the selection as well as returning the record.
            currentIndex++;
            return records.get(currentIndex);
        }
        return null;
    }

    @Override
    public XMLRecordInterface getFirstRecord() {

        if (hasRecords()) {
            currentIndex = 0;
            return records.get(currentIndex);
        }
        return null;
    }

    @Override
    public XMLRecordInterface getLastRecord() {
        // Any existing record allows getting the last
        // record
        if (hasRecords()) {
            currentIndex = records.size() - 1;
            return records.get(currentIndex);
        }
        return null;
    }

    @Override
    public XMLRecordInterface getPreviousRecord() {
        if (hasPreviousRecord()) {
            currentIndex--;
            return records.get(currentIndex);
        }
        return null;
    }

    @Override
    public boolean hasNextRecord() {
        // At index -1 with at least one record this is true, so getNextRecord then selects index
        // 0.
        return currentIndex + 1 >= 0 && currentIndex + 1 < records.size();
    }

    @Override
    public boolean hasPreviousRecord() {
        // False at index 0 and at -1. For example, index 2 of 3 records gives true.
        return currentIndex - 1 >= 0 && currentIndex - 1 < records.size();
    }

    @Override
    public boolean hasRecords() {
        return records.size() > 0;
    }

    @Override
    public boolean hasRecord(String id) {
        for (Iterator<XMLFileRecord> iter = records.iterator(); iter.hasNext(); ) {
            XMLFileRecord currentRecord = iter.next();
            if (currentRecord.toString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all {@link XMLRecordInterface} instances
     *
     * @return
     */
    @Override
    public Collection<XMLRecordInterface> getAllRecords() {
        List<XMLRecordInterface> interfaceRecords = new ArrayList<XMLRecordInterface>();
        for (XMLFileRecord record : records) {
            interfaceRecords.add(record);
        }

        // The result is a read-only copy, so callers cannot change the container, and later
        // additions or closes are not reflected in it.
        return Collections.unmodifiableCollection(interfaceRecords);
    }

    /**
     * Closes a record
     *
     * @param record
     * @return
     */
    @Override
    public boolean closeRecord(XMLRecordInterface record) {
        XMLFileRecord fileRecord = (XMLFileRecord) record;
        // The index number is kept, so if an earlier record is closed, the record that followed
        // now sits at the current index.
        records.remove(fileRecord);
        // Keeps the index in range when the last record is closed. For example, with 3 records and
        // index 2, the size drops to 2 and the index to 1. Closing the only record gives -1.
        if (currentIndex == records.size()) {
            currentIndex--;
        }

        // notify about this change
        notifyRecordRemoved(record.getId());
        return true;
    }

    /**
     * Selects a record by using the ID
     *
     * @param identifier
     * @return
     */
    @Override
    public XMLRecordInterface setRecordSelected(String identifier) {

        for (XMLFileRecord record : records) {
            if (record.getId().equals(identifier) || record.toString().equals(identifier)) {
                // The first record with a matching ID (or the views' toString form of it, which
                // hasRecord uses) is selected. An unknown ID returns null and leaves the selection
                // unchanged.
                currentIndex = records.indexOf(record);
                return record;
            }
        }
        return null;
    }

    /**
     * Removes a record from the list
     *
     * @param record
     */
    @Override
    public void removeRecord(XMLRecordInterface record) {
        // Unlike closeRecord, no listener is told and the current index is not adjusted.
        records.remove(record);
    }

    /**
     * Returns all listeners
     *
     * @return
     */
    @Override
    public Collection<XMLRecordContainerListener> getListeners() {
        // This is the container's own set, so listeners added through it are notified too.
        return listeners;
    }


}
