/*
 * Base controller that joins a TemplateModel and a TemplateView, forwards XSL file actions to the
 * model, and manages XML records through the model's records container. Record actions switch the
 * container between a file-backed one and a server-backed one. Each switch hands the new container
 * to the model and then copies every listener from the old container, so observers keep receiving
 * events. Most record actions end with triggerUpdate and refresh on the model. The model and view
 * are set through setters and are mostly used without null checks, so both must be set before
 * record or file actions run.
 */
package at.draverel.esl.template.editor.controller;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.template.editor.model.TemplateModel;
import at.draverel.esl.template.editor.model.XMLFileRecord;
import at.draverel.esl.template.editor.model.XMLFileRecordsContainer;
import at.draverel.esl.template.editor.model.XMLRecordContainerListener;
import at.draverel.esl.template.editor.model.XMLRecordInterface;
import at.draverel.esl.template.editor.model.XMLRecordsContainer;
import at.draverel.esl.template.editor.model.XMLServerRecordsContainer;
import at.draverel.esl.template.editor.view.TemplateView;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;
import javax.swing.undo.UndoManager;

import org.apache.commons.io.FilenameUtils;

public class SimpleTemplateController implements TemplateController {
    
    static ESLLogger logger = ESLLogger.getLogger(SimpleTemplateController.class);

    /**
     * Set through setTemplateModel and null until then. Most methods here dereference it directly.
     */
    protected TemplateModel templateModel;

    /**
     * The undo history this controller owns. Subclasses add their edits to this field directly,
     * even when getUndoManager returns a different manager from the view.
     */
    protected UndoManager undoManager = new UndoManager();

    private TemplateView templateView;
    
    public SimpleTemplateController() throws InitializationException{
        // Swing's UndoManager treats a negative limit as no limit, so the edit history is never
        // trimmed.
        undoManager.setLimit(-1);
    }

    @Override
    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    @Override
    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    @Override
    public void setTemplateView(TemplateView templateView) {
        this.templateView = templateView;
    }

    @Override
    public TemplateView getTemplateView() {
        return templateView;
    }

    @Override
    public void saveXSLFile() {
        templateModel.saveXSLFile();
    }

    @Override
    public void loadXSLFile(String xslFileName) {
        templateModel.openXSLFile(xslFileName);
        // Edits are discarded after the new file opens, so undo cannot reach back into the
        // previous template.
        undoManager.discardAllEdits();
    }

    @Override
    public UndoManager getUndoManager() {
        // Returns null while no view is set. Otherwise it returns the view's active undo manager,
        // or this controller's own manager when the view reports none.
        if (templateView == null) {
            return null;
        }
        UndoManager currentUndoManager = templateView.getCurrentlyActiveUndoManager();
        return currentUndoManager != null ? currentUndoManager : undoManager;
    }

    @Override
    public void setUndoManager(UndoManager undoManager) {
        this.undoManager = undoManager;
    }

    @Override
    public void newXSLFile(String xslFileName, String content) {
        templateModel.newXSLFile(xslFileName, content);
    }

    /**
     * Any non-file container is swapped for a new file container before adding. A failure to
     * create it is logged and no record is added.
     */
    @Override
    public void newXMLRecord() {
        if (!(getTemplateModel().getRecordsContainer() instanceof XMLFileRecordsContainer)) {
            try {
                XMLFileRecordsContainer container = new XMLFileRecordsContainer(getTemplateModel(), getTemplateModel().getPreferences());
                XMLRecordsContainer oldContaienr = getTemplateModel().getRecordsContainer();
                getTemplateModel().updateContainer(container);
                // Copies the old container's listeners so views observing records are notified by
                // the new container as well.
                for (XMLRecordContainerListener listener : oldContaienr.getListeners()) {
                    container.addRecordListener(listener);
                }
            } catch (InitializationException exc) {
                logger.warn(exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
                return;
            }
        }
        ((XMLFileRecordsContainer)getTemplateModel().getRecordsContainer()).addNewRecord();
        getTemplateModel().triggerUpdate();
        getTemplateModel().refresh();
    }

    @Override
    public void exportRecordsAsImage(File outputDirectory) {
        // Each file name is the display name without its extension, plus .png, cut down to its
        // last path segment. For example, "dir/price.xml" is written as price.png in
        // outputDirectory. Records whose names reduce to the same file name overwrite one another.
        // A failed write is logged and reported, and the loop goes on.
        Map<XMLRecordInterface, BufferedImage> images = templateModel.createPreviewForAllRecords(true);
        for (XMLRecordInterface record : images.keySet()) {
            try {
                String fileName = new File(FilenameUtils.removeExtension(record.getDisplayName()) + ".png").getName();
                ImageIO.write(images.get(record), "png", new File(outputDirectory, fileName));
            } catch (IOException exc) {
                logger.warn("Could not save image from record %s", record.getDisplayName());
                logger.logExceptionIfDebugEnabled(exc);
                templateModel.addExecutionStatus(new ExceptionElement(exc));
            }
        }
    }

    @Override
    public void saveCurrentRecord() {
        // Does nothing unless the records container is file-based.
        if (getTemplateModel().getRecordsContainer() instanceof XMLFileRecordsContainer) {
            XMLFileRecordsContainer container = (XMLFileRecordsContainer) getTemplateModel().getRecordsContainer();
            // Asks for a file name when the container asks for Save As, or when it cannot save the
            // current record in place but a current record exists. Otherwise the container saves
            // the record itself. A cancelled dialog returns null and nothing is saved.
            if (container.isShowSaveAsCurrentRecord() || (!container.canSaveCurrentRecord() && getTemplateModel().getRecordsContainer().getCurrentRecord() != null)) {
                String fileName = getTemplateView().showSaveAsDialog();
                if (fileName != null) {
                    try {
                        getTemplateModel().getRecordsContainer().getCurrentRecord().saveRecord(fileName);
                        getTemplateModel().getPreferences().addRecentRecord(new File(fileName));
                    } catch (Exception exc) {
                        logger.warn("Could not save current record. %s", exc.getMessage());
                        logger.logExceptionIfDebugEnabled(exc);
                        getTemplateModel().addExecutionStatus(new ExceptionElement(exc));
                    }
                }
            } else {
                getTemplateModel().getRecordsContainer().saveCurrentRecord();
            }
            getTemplateModel().triggerUpdate();
        }
    }

    @Override
    public void loadRecords(List<File> fileList) {
        // Only a server container is replaced with a file container here. If creating the new one
        // fails, nothing is loaded.
        if (getTemplateModel().getRecordsContainer() instanceof XMLServerRecordsContainer) {
            try {
                XMLFileRecordsContainer container = new XMLFileRecordsContainer(getTemplateModel(), getTemplateModel().getPreferences());
                XMLRecordsContainer oldContaienr = getTemplateModel().getRecordsContainer();
                getTemplateModel().updateContainer(container);
                for (XMLRecordContainerListener listener : oldContaienr.getListeners()) {
                    container.addRecordListener(listener);
                }
            } catch (InitializationException exc) {
                logger.warn(exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
                return;
            }
        }
        
        for (File file : fileList) {
            // For a directory, only its direct entries whose names end in "xml" (for example
            // price.xml) are added, with the flag true. The directory itself is added to the
            // recent records, and any preference-store failure is ignored.
            if (file.isDirectory()) {
                final File[] files = file.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith("xml");
                    }
                });
                // listFiles returns null on an I/O error, and such a directory is skipped.
                if (files == null) {
                    continue;
                }
                for (File subFile : files) {
                    ((XMLFileRecordsContainer) getTemplateModel().getRecordsContainer()).addRecordWithoutNotification(subFile.getAbsolutePath(), true);
                }
                try {
                    getTemplateModel().getPreferences().addRecentRecord(file);
                } catch (BackingStoreException ignore) {}
            } else {
                ((XMLFileRecordsContainer)getTemplateModel().getRecordsContainer()).addRecordWithoutNotification(file.getAbsolutePath(), false);
            }
        }
        // Records were added without notification; notify once for the current record
        XMLRecordInterface currentRecord = ((XMLFileRecordsContainer)getTemplateModel().getRecordsContainer()).getCurrentRecord();
        // If no record became current, for example because nothing matched, no notification,
        // refresh or undo discard happens.
        if (currentRecord != null) {
            ((XMLFileRecordsContainer) getTemplateModel().getRecordsContainer()).notifyRecordAdded(currentRecord.getId());
            getTemplateModel().triggerUpdate();
            getTemplateModel().refresh();
            undoManager.discardAllEdits();
        }
    }

    @Override
    public boolean closeAllRecords() {
        if (getTemplateModel().getRecordsContainer() instanceof XMLFileRecordsContainer) {
            for (XMLRecordInterface record : getTemplateModel().getRecordsContainer().getAllRecords()){
                if (!closeRecord(record, false)) {
                    getTemplateModel().triggerUpdate();
                    getTemplateModel().refresh();
                    return false;
                }
            }
        } else {
            try {
                XMLFileRecordsContainer container = new XMLFileRecordsContainer(getTemplateModel(), getTemplateModel().getPreferences());
                XMLRecordsContainer oldContainer = getTemplateModel().getRecordsContainer();
                getTemplateModel().updateContainer(container);
                for (XMLRecordContainerListener listener : oldContainer.getListeners()) {
                    container.addRecordListener(listener);
                }
            } catch (InitializationException exc) {
                logger.warn(exc.getMessage());
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
        getTemplateModel().triggerUpdate();
        getTemplateModel().refresh();
        return true;
    }

    @Override
    public boolean closeRecord(XMLRecordInterface record, boolean refresh) {
        if (record.canSave() && record.isModified()) {
            int returnValue = getTemplateView().showConfirmDialog("Do you want to save the record before closing?");
            if (returnValue == JOptionPane.YES_OPTION) {
                if (record.isShowSaveAs()) {
                    String fileName = getTemplateView().showSaveAsDialog();
                    if (fileName == null) {
                        return false;
                    }
                    try {
                        record.saveRecord(fileName);
                        getTemplateModel().getPreferences().addRecentRecord(new File(fileName));
                    } catch (Exception exc) {
                        logger.warn("Could not save record before closing %s", fileName);
                        logger.logExceptionIfDebugEnabled(exc);
                        getTemplateModel().addExecutionStatus(new ExceptionElement(exc));
                    }
                } else if (record instanceof XMLFileRecord) {
                    try {
                        ((XMLFileRecord) record).saveRecord();
                    } catch (Exception exc) {
                        logger.warn("Could not save record before closing");
                        logger.logExceptionIfDebugEnabled(exc);
                        getTemplateModel().addExecutionStatus(new ExceptionElement(exc));
                    }
                }
            } else if (returnValue == JOptionPane.CANCEL_OPTION) {
                return false;
            }

        }
        templateModel.getRecordsContainer().closeRecord(record);
        if (refresh) {
            getTemplateModel().triggerUpdate();
            getTemplateModel().refresh();
        }
        return true;
    }


    @Override
    public void loadServerRecords(ServiceAddress serverAddress) {
        try {
            // If a close was cancelled, the current container is kept.
            if (!closeAllRecords()) {
                return;
            }
            XMLServerRecordsContainer container = new XMLServerRecordsContainer(serverAddress, getTemplateModel());
            XMLRecordsContainer oldContaienr = getTemplateModel().getRecordsContainer();
            getTemplateModel().updateContainer(container);
            getTemplateModel().setServerAddress(serverAddress);
            for (XMLRecordContainerListener listener : oldContaienr.getListeners()) {
                container.addRecordListener(listener);
            }
            getTemplateModel().refresh();
        } catch (InitializationException exc) {
            getTemplateModel().addExecutionStatus(new ExceptionElement(exc), true);
        }
    }

    @Override
    public void saveAllRecords() {
        if (getTemplateModel().getRecordsContainer() instanceof XMLFileRecordsContainer) {
            XMLFileRecordsContainer container = (XMLFileRecordsContainer) getTemplateModel().getRecordsContainer();
            for (XMLRecordInterface record : container.getAllRecords()) {
                XMLFileRecord fileRecord = (XMLFileRecord) record;
                if (!fileRecord.canSave()) {
                    String fileName = getTemplateView().showSaveAsDialog();
                    if (fileName != null) {
                        try {
                            fileRecord.saveRecord(fileName);
                            getTemplateModel().getPreferences().addRecentRecord(new File(fileName));
                        } catch (Exception exc) {
                            logger.warn("Could not save record. %s", exc.getMessage());
                            logger.logExceptionIfDebugEnabled(exc);
                            getTemplateModel().addExecutionStatus(new ExceptionElement(exc));
                        }
                    }
                } else {
                    try {
                        fileRecord.saveRecord();
                    } catch (Exception exc) {
                        logger.warn("Could not save record. %s", exc.getMessage());
                        logger.logExceptionIfDebugEnabled(exc);
                        getTemplateModel().addExecutionStatus(new ExceptionElement(exc));
                    }
                }
            }
        }
    }
}
