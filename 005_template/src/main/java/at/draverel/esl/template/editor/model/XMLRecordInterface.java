package at.draverel.esl.template.editor.model;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Interface that defines contract for all classes that create records from XML data.
 */
public interface XMLRecordInterface {

    /**
     * Returns a Document containing the Record
     *
     * @return
     */
    Document getDocument();

    /**
     * The root element of the record
     *
     * @return
     */
    Element getRecordElement();

    /**
     * Returns a string representation of the document
     *
     * @return
     */
    String getContentString();

    /**
     * Updates the content of this record with the provided string
     *
     * @param contentString The serialized document content
     */
    void updateContentString(String contentString);

    /**
     * Checks if this record is in a modified state
     *
     * @return
     */
    boolean isModified();

    /**
     * Returns the ID identifying this record
     *
     * @return
     */
    String getId();

    /**
     * Saves this record to the provided file.
     *
     * @param fileName
     * @throws FileNotFoundException if the provided file is not valid
     * @throws IOException
     */
    void saveRecord(String fileName) throws FileNotFoundException, IOException;

    /**
     * Name of this record that should be displayed to the user
     *
     * @return
     */
    String getDisplayName();

    /**
     * Checks if a "Save As..." dialog can be opened
     *
     * @return
     */
    boolean isShowSaveAs();

    /**
     * Checks if this record allows to save its changes
     *
     * @return
     */
    boolean canSave();

    /**
     * Returns if the content of this record can be reloaded
     *
     * @return
     */
    boolean isReloadable();

}
