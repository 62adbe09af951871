/*
 * Declares the operations the editor uses to drive template editing: wiring in a model and view,
 * creating, opening and saving the XSL template, reaching the undo history, and loading, saving,
 * exporting and closing XML records from files or a server. The two close methods return a boolean
 * so callers can stop when a close does not finish.
 */
package at.draverel.esl.template.editor.controller;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.template.editor.model.TemplateModel;
import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.esl.template.editor.view.TemplateView;

import java.io.File;
import java.util.List;

import javax.swing.undo.UndoManager;

public interface TemplateController {

    void setTemplateModel(TemplateModel templateModel);

    void setTemplateView(TemplateView view);

    void saveXSLFile();

    void loadXSLFile(String xslFileName);

    void newXSLFile(String xslFileName, String content);

    /**
     * May return null, as SimpleTemplateController does while no view is set.
     */
    UndoManager getUndoManager();

    void setUndoManager(UndoManager undoManager);

    TemplateView getTemplateView();

    TemplateModel getTemplateModel();

    void newXMLRecord();

    void exportRecordsAsImage(File outputDirectory);

    void saveCurrentRecord();

    void loadRecords(List<File> fileList);

    boolean closeAllRecords();

    boolean closeRecord(XMLRecordInterface record, boolean refresh);

    void loadServerRecords(ServiceAddress serverAddress);

    void saveAllRecords();
}
