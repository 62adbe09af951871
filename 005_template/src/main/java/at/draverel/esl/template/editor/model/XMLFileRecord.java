/*
 * Record backed by an XML file, built either from an in-memory document under a placeholder name
 * or by loading a file. initialModifiedState decides whether Save As is offered, and a successful
 * save writes to fileName through the superclass and clears it. The display name is the file name,
 * with a star when modified.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLFileRecord extends AbstractXMLRecord {

    private String fileName;
    private boolean initialModifiedState;

    public XMLFileRecord(final String dummyName, final Document document) throws SerializeException, IOException {
        // The document is serialized to text for the content argument, and the record starts
        // modified, with Save As offered until the first save.
        super(document, XMLContentProducerFactory.newInstance().toString(document), true);
        this.fileName = dummyName;
        initialModifiedState = true;
    }

    public XMLFileRecord(final String fileName, final TemplateModel templateModel, boolean initialModifiedState) throws FileNotFoundException, SerializeException, InitializationException, IOException {
        // The file is read twice, once parsed to a DOM and once as UTF-8 text. The flag goes to
        // the superclass only, so this class's initialModifiedState stays false.
        super(loadRecordElement(fileName).getOwnerDocument(), readFileContent(fileName), initialModifiedState);
        this.fileName = fileName;
    }

    private static String readFileContent(final String fileName) throws IOException {
        return FileUtils.readFileToString(new File(fileName), "UTF-8");
    }

    private static Element loadRecordElement(final String fileName) throws FileNotFoundException, SerializeException, InitializationException {
        XMLToolkit xmlToolKit = new XMLToolkit();
        return xmlToolKit.getDocumentRootFromFile(new File(fileName));
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void saveRecord() throws FileNotFoundException, IOException {
        super.saveRecord(fileName);
        // Cleared only after the superclass save returns, so a failed save keeps Save As offered.
        initialModifiedState = false;
    }

    @Override
    public void saveRecord(String fileName) throws FileNotFoundException, IOException{
        // The name changes before saving and stays changed even if the save throws.
        setFileName(fileName);
        saveRecord();
    }

    @Override
    public boolean canSave() {
        return true;
    }

    @Override
    public String getDisplayName() {
        String name = getFileName();
        // A modified a.xml shows as "a.xml*".
        name += (isModified() ? "*" : "");
        return name;
    }

    @Override
    public boolean isShowSaveAs() {
        return initialModifiedState;
    }

    @Override
    public boolean isReloadable() {
        return false;
    }
}
