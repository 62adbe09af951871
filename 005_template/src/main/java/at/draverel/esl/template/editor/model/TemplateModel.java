/*
 * Defines the contract of the template editor's model. It covers the current label, page, tags and
 * external id, and the XSL file's life cycle through newXSLFile, openXSLFile, saveXSLFile and
 * refreshToDefault. It keeps source editors and model in step through sourceCodeUpdated and
 * setSourceCode, and renders previews for the current record or all records. It also hands out the
 * execution status, environment, records container, preferences and server address.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.tasks.EnvironmentSource;
import at.draverel.esl.template.editor.common.TemplateEditorPreferences;
import at.draverel.esl.template.editor.view.SourceEditorView;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;

public interface TemplateModel {

    LabelId getLabelId();

    void setLabelId(LabelId labelId);

    Page getPage();

    void setPage(Page page);

    void setLabelTags(Set<String> tags);

    Set<String> getLabelTags();

    long getExternalId();

    void setExternalId(long extId);

    void saveXSLFile();

    void openXSLFile(String fileName);

    ExecutionStatus getStatus();

    void addExecutionStatus(ExecutionStatusElement<?> status);

    /**
     * Same as the one-argument form, with an added forceUpdate flag.
     */
    void addExecutionStatus(ExecutionStatusElement<?> status, boolean forceUpdate);

    String getSourceString(final Object source);

    void refresh();

    Document getXMLDocument();

    String getXSLFileName();

    File getWorkingDirectory();

    void updatePreview();

    void sourceCodeUpdated(final SourceEditorView sourceEditorView, final Object source);

    void settingsChanged();

    void setSourceCode(final SourceEditorView sourceEditorView, final Object source);

    void newXSLFile(final String description, final String xslFileName);

    void refreshToDefault();

    Map<XMLRecordInterface,BufferedImage> createPreviewForAllRecords(boolean storeImages);

    EnvironmentSource getEnvironmentSource();

    /**
     * Takes raw entries, while getEnvironmentSource returns an EnvironmentSource.
     */
    void setEnvironmentSource(Map<String, String> entries);

    XMLRecordsContainer getRecordsContainer();

    TemplateEditorPreferences getPreferences();

    public void triggerUpdate();

    /**
     * Updates the records container in memory
     *
     * @param container the container
     */
    void updateContainer(final XMLRecordsContainer container);

    void setServerAddress(final ServiceAddress serviceAddress);

    ServiceAddress getServerAddress();

    Image getRenderedImage();

    /**
     * The boxed Boolean admits null besides true and false.
     */
    Boolean wasRenderingSuccessful();

    DOMSource getRecordSource();
}
