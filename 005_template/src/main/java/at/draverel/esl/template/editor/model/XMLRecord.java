/*
 * Holds a DOM document under an ID as a record that refuses both save and save-as, reports itself
 * reloadable, and shows its ID as display name; both constructors hand their arguments to
 * AbstractXMLRecord.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.xml.SerializeException;

import java.io.IOException;

import org.w3c.dom.Document;

public class XMLRecord extends AbstractXMLRecord {

    public XMLRecord(String id, Document document, boolean initialModifiedState) throws SerializeException, IOException {
        super(id, document, initialModifiedState);
    }

    public XMLRecord(String id, Document document, String contentString, boolean initialModifiedState) throws SerializeException, IOException {
        super(id, document, initialModifiedState);
    }

    /**
     * With both save checks returning false, this record reports no way to write its changes.
     */
    @Override
    public boolean isShowSaveAs() {
        return false;
    }

    @Override
    public boolean canSave() {
        return false;
    }

    @Override
    public String getDisplayName() {
        return getId();
    }

    @Override
    public boolean isReloadable() {
        return true;
    }
}
