/*
 * Backs a template editor: it holds the XSL template text, the XML data records and the preview
 * state, and turns them into a rendered label image that views receive through Observable
 * notifications. Source editor views are registered in sourceCodeMap, keyed either by the
 * DOC_TYPE_* strings or by a record object, and most methods assume the XSL view is already
 * registered. Edits arrive through sourceCodeUpdated and are checked by schema validation and then
 * transformation validation. refresh then reaches updatePreview, which builds a TemplateXMLTask,
 * fills the generated record and rendering views, renders the image and records whether rendering
 * succeeded. Messages collect in one shared ExecutionStatus, which most user actions clear first.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.tasks.DefaultEnvironmentSource;
import at.draverel.esl.tasks.DefaultRecordSourceLogger;
import at.draverel.esl.tasks.EnvironmentSource;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.template.DOMTemplateSource;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.editor.common.RecordRenderingExceptionElement;
import at.draverel.esl.template.editor.common.TemplateEditorPreferences;
import at.draverel.esl.template.editor.view.SourceEditorView;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.RenderingExceptionElement;
import at.draverel.toolkit.StringElement;
import at.draverel.toolkit.XMLValidationElement;
import at.draverel.toolkit.gui.IconUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;
import at.draverel.toolkit.xml.XMLValidationResult;
import at.draverel.toolkit.xml.XMLValidator;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.prefs.BackingStoreException;

import javax.swing.ImageIcon;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Subclasses can override isDataValidForPreview to gate every record-source, image-source and
 * rendering call in one place.
 */
public abstract class AbstractTemplateModel extends Observable implements TemplateModel {

    static ESLLogger logger = ESLLogger.getLogger(AbstractTemplateModel.class);

    /**
     * Keys for sourceCodeMap; records are not listed here because each record object serves as its
     * own key.
     */
    public static final String DOC_TYPE_XSL = "XSL";
    public static final String DOC_TYPE_RECORD_SOURCE = "RECORD";
    public static final String DOC_TYPE_RENDERING_SOURCE = "RENDERING";
    public static final String TYPE_SETTINGS = "SETTINGS";

    private static final long DEFAULT_EXTERNAL_ID = 0;
    private static final Page DEFAULT_PAGE = Page.PAGE_0;
    private static final LabelId DEFAULT_LABEL_ID = new LabelId(Address.fromString("A1000000"));
    //not static
    protected Image image;
    protected String xslFileName;
    protected XMLRecordsContainer container;
    /**
     * Starts as DEFAULT_LABEL_ID, but the constructor overwrites it with a parsed id, so the
     * default only holds while the object is being built.
     */
    protected LabelId labelId = DEFAULT_LABEL_ID;
    protected Page page = DEFAULT_PAGE;
    protected long externalId = DEFAULT_EXTERNAL_ID;

    private ExecutionStatus executionStatus;
    protected XMLToolkit xmlToolkit;
    /**
     * Maps each key to the editor view showing that text; lookups on keys that were never
     * registered return null, so the XSL, record and rendering views must be registered before
     * they are used.
     */
    protected Map<Object, SourceEditorView> sourceCodeMap = new HashMap<Object, SourceEditorView>();
    protected UpdateImageFactory updateImageFactory;

    private BufferedImage defaultPreviewImage;
    private XMLValidator xmlValidator;
    private boolean debugEnabled = false;
    private TemplateEditorPreferences preferences;
    private boolean renderAllRecords;
    /**
     * Set by setXSLModified and newXSLFile, and cleared after a file is opened or saved;
     * saveXSLFile writes nothing while it is false.
     */
    protected boolean xslModified;
    /**
     * When false, refresh and sourceCodeUpdated skip all rendering; triggerTemplateRendering still
     * renders on request.
     */
    private boolean automaticRendering = true;
    /**
     * Three states: null before any rendering attempt, then true or false; canSendImageToLabels
     * needs an explicit true.
     */
    private Boolean renderingSuccessful = null;
    private TemplateEditorLabelTagsLookup labelTagsLookup;
    /**
     * Holds the result of the last successful getXMLRecord call and is returned again when a later
     * build fails.
     */
    private XMLRecordSource xmlRecord;
    /**
     * The same instance is passed to UpdateImageFactory in the constructor, so environments set
     * through setEnvironmentSource reach the factory's renderings.
     */
    private TemplateEnvironmentSource environmentSource = new TemplateEnvironmentSource(new DefaultEnvironmentSource().getEnvironment());
    private ServiceAddress serverAddress;

    /**
     * Field initializers run first, so environmentSource exists before the factory is built here;
     * labelTagsLookup and preferences are created before the factory and the container that use
     * them. A label id that fails to parse is rethrown as InitializationException.
     */
    public AbstractTemplateModel() throws InitializationException {
        ImageIcon icon = IconUtils.loadImageIcon("emptyPreview");
        // The icon is painted once into a buffer of its own size; getDefaultImage returns this one
        // buffer, so every caller shares the same instance.
        defaultPreviewImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics g = defaultPreviewImage.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();

        labelTagsLookup = new TemplateEditorLabelTagsLookup();

        xmlValidator = new XMLValidator("image.xsd");
        updateImageFactory = new UpdateImageFactory(new DefaultRecordSourceLogger(), environmentSource, labelTagsLookup);

        xmlToolkit = new XMLToolkit();
        executionStatus = new ExecutionStatus();

        preferences = new TemplateEditorPreferences();

        container = new XMLFileRecordsContainer(this, preferences);

        try {
            labelId = LabelId.fromString("B3000000");
            page = Page.PAGE_0;
        } catch (SerializeException e) {
            throw new InitializationException(e);
        }
    }

    /**
     * Locks the XSL editor until a template exists; openXSLFile and newXSLFile unlock it again
     * unless design view is on.
     */
    public void init() {
        // hint the user to create or open a template
        addExecutionStatus(new StringElement("Create a new template (File->New Template) or open an exisiting one (File->Open Template)",
                ExecutionStatusElement.ErrorLevel.WARNING));
        setInputEnabled(false);
    }

    /**
     * Only renames: nothing is loaded or saved here, but the next saveXSLFile writes to the new
     * path.
     */
    public void setXSLFileName(String absolutePath) {
        this.xslFileName = absolutePath;
        sourceCodeMap.get(DOC_TYPE_XSL).setFileName(xslFileName);
    }

    public boolean hasXSLFileName() {
        return xslFileName != null;
    }

    public boolean xslDocumentIsEmpty() {
        return sourceCodeMap.get(DOC_TYPE_XSL).getDocument().getLength() == 0;
    }

    /**
     * Checks only whether a record is selected, not whether that record has any content.
     */
    public boolean xmlDocumentIsEmpty() {
        return getRecordsContainer().getCurrentRecord() == null;
    }

    @Override
    public ExecutionStatus getStatus() {
        return executionStatus;
    }

    /**
     * Steps run in order: load the text, unlock input, record the name, add it to recent
     * templates, render, then clear xslModified so the freshly loaded text counts as unmodified.
     * The file is read before xslFileName is assigned, so a failed read keeps the previous name,
     * drops the path from the recent list and notifies observers so the error shows.
     */
    @Override
    public void openXSLFile(String absolutePath) {
        try {
            clearExecutionStatus();
            sourceCodeMap.get(DOC_TYPE_XSL).updateDocument(load(absolutePath));
            setInputEnabled(!isDesignViewEnabled());
            xslFileName = absolutePath;
            sourceCodeMap.get(DOC_TYPE_XSL).setFileName(xslFileName);
            try {
                preferences.addRecentTemplate(new File(xslFileName));
            } catch (BackingStoreException exc) {
                logger.logExceptionIfDebugEnabled(exc);
            }
            refresh();
            xslModified = false;

        } catch (IOException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
            try {
                preferences.removeRecentTemplate(new File(absolutePath));
            } catch (BackingStoreException exc1) {
                logger.logExceptionIfDebugEnabled(exc1);
            }
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Reads the whole file as one UTF-8 string.
     */
    private String load(String absolutePath) throws IOException {
        return FileUtils.readFileToString(new File(absolutePath), "UTF-8");
    }

    public void clearExecutionStatus() {
        if (executionStatus != null) {
            executionStatus.clearElements();
        }
    }

    /**
     * Observers are notified only when something was actually written.
     */
    @Override
    public void saveXSLFile() {
        if (xslModified) {
            Document document = sourceCodeMap.get(DOC_TYPE_XSL).getDocument();
            save(document, xslFileName);
            xslModified = false;
            // Checks the list first so a path is never added to the recent templates twice.
            if (!(preferences.getRecentTemplates().contains(xslFileName))) {
                // new template was created
                try {
                    preferences.addRecentTemplate(new File(xslFileName));
                } catch (BackingStoreException exc) {
                    logger.logExceptionIfDebugEnabled(exc);
                }
            }
            setChanged();
            notifyObservers();
        }
    }

    /**
     * Writes the full document text as UTF-8 and replaces any existing file; every failure becomes
     * a status element rather than an exception. closeQuietly also copes with a stream that was
     * never opened.
     */
    private void save(Document document, String pathname) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(pathname));
            IOUtils.write(document.getText(0, document.getLength()), out, "UTF-8");
        } catch (Exception e) {
            logger.logExceptionIfDebugEnabled(e);
            addExecutionStatus(new ExceptionElement(e));
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Re-renders through refresh, so with automatic rendering off this only clears the status.
     */
    @Override
    public void settingsChanged() {
        clearExecutionStatus();
        refresh();
    }

    /**
     * eventTarget is either the DOC_TYPE_XSL string or the edited record. Nothing renders without
     * automatic rendering and a template file name. A non-empty template or an edited record
     * passes through schema validation, then transformation validation, and refresh runs only if
     * both succeed; otherwise rendering is marked failed and the generated views are cleared. For
     * example, an XSL edit that breaks the schema adds an XMLValidationElement, sets
     * renderingSuccessful to false and posts the default image.
     */
    @Override
    public void sourceCodeUpdated(SourceEditorView comp, Object eventTarget) {
        if (eventTarget instanceof XMLRecordInterface) {
            // The edited text is copied into the record before validation, so the record holds
            // the new content even when validation fails or automatic rendering is off.
            ((XMLRecordInterface) eventTarget).updateContentString(comp.getSourceString());
        }
        if (automaticRendering && xslFileName != null) {
            clearExecutionStatus();
            if (eventTarget.equals(DOC_TYPE_XSL)) {
                // An empty template skips validation and leaves renderingSuccessful untouched,
                // only clearing the views.
                if (sourceCodeMap.get(eventTarget).getDocument().getLength() > 0) {

                    if (validate(comp)) {
                        if (validateXSLTransformation()) {
                            refresh();
                            return;
                        }
                    }
                    renderingSuccessful = false;
                }
                refreshToDefault();
            } else if (eventTarget instanceof XMLRecordInterface) {
                if (validate(comp)) {
                    if (validateXSLTransformation()) {
                        refresh();
                        return;
                    }
                }
                renderingSuccessful = false;
                refreshToDefault();
            }
        }
    }

    public void setXSLModified() {
        xslModified = true;
    }

    /**
     * The default image travels as the notification argument; the image field is not reset, so
     * getRenderedImage can still return the last rendered image.
     */
    @Override
    public void refreshToDefault() {
        try {
            clearRenderingSource();
            clearRecordSource();
        } catch (BadLocationException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        }
        setChanged();
        notifyObservers(getDefaultImage());
    }

    /**
     * Validates the whole editor text against the image.xsd validator and reports errors against
     * the view so they can be located in that editor.
     */
    private boolean validate(SourceEditorView comp) {
        try {
            XMLValidationResult validationResult = xmlValidator.validateXML(comp.getDocument().getText(0,
                    comp.getDocument().getLength()));
            if (validationResult.isErrorOcurred()) {
                addExecutionStatus(new XMLValidationElement(comp, validationResult));
                return false;
            } else {
                return true;
            }
        } catch (BadLocationException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
            return false;
        }
    }

    /**
     * Same check on the stored record content, with errors reported by record id instead of by
     * view.
     */
    private boolean validate(XMLRecordInterface record) {
        XMLValidationResult validationResult = xmlValidator.validateXML(record.getContentString());
        if (validationResult.isErrorOcurred()) {
            addExecutionStatus(new XMLValidationElement(record.getId(), validationResult));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Observers are not notified here; triggerTemplateRendering notifies afterwards with the
     * image. An empty template only reports an error and clears both generated views, leaving
     * image and renderingSuccessful as they were. Otherwise the record source view is filled
     * first, then the rendering source view, then the image is rendered; a null result from a
     * gated or failed render stores the default image and marks failure.
     */
    @Override
    public void updatePreview() {
        if (sourceCodeMap.get(DOC_TYPE_XSL).getDocument().getLength() == 0) {
            executionStatus.addElement(new StringElement("Template is empty", ExecutionStatusElement.ErrorLevel.ERROR));
            try {
                clearRecordSource();
                clearRenderingSource();
            } catch (BadLocationException exc) {
                renderingSuccessful = false;
                logger.logExceptionIfDebugEnabled(exc);
                addExecutionStatus(new ExceptionElement(exc));
            }
        } else {
            try {
                updateRecordSource();

                updateRenderingSource();
                // The debug flag is forwarded as the containsExceptionElements argument of the
                // factory call.
                ESLImage eslImage = getRenderedESLImage(isDebugEnabled());

                if (eslImage != null) {
                    renderingSuccessful = eslImage.isSuccessful();
                    image = eslImage.getImage();
                } else {
                    renderingSuccessful = false;
                    image = getDefaultImage();
                }

            } catch (BadLocationException exc) {
                renderingSuccessful = false;
                logger.logExceptionIfDebugEnabled(exc);
                addExecutionStatus(new ExceptionElement(exc));
            }
        }
    }

    private void clearRecordSource() throws BadLocationException {
        sourceCodeMap.get(DOC_TYPE_RECORD_SOURCE).updateDocument("");
    }

    private void clearRenderingSource() throws BadLocationException {
        sourceCodeMap.get(DOC_TYPE_RENDERING_SOURCE).updateDocument("");
    }

    public Image getDefaultImage() {
        return defaultPreviewImage;
    }

    /**
     * Parses namespace-aware from the string's UTF-8 bytes. Any failure, including a null string
     * such as getSourceString returns without a file name, adds a status element and yields an
     * empty DOMSource, so callers never get null.
     */
    public DOMSource getDOMSourceFromString(String xmlSource) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            DOMSource source = new DOMSource(db.parse(new InputSource(new ByteArrayInputStream(xmlSource.getBytes("UTF-8")))));
            return source;

        } catch (Exception e) {
            executionStatus.addElement(new ExceptionElement(e));
            return new DOMSource();
        }
    }

    /**
     * A null source, from gating or an error, leaves the record view empty.
     */
    private void updateRecordSource() throws BadLocationException {
        DOMSource recordSource = getRecordSource();
        if (recordSource != null) {
            sourceCodeMap.get(DOC_TYPE_RECORD_SOURCE).updateDocument(getStringFromDOMSource(recordSource));
        } else {
            sourceCodeMap.get(DOC_TYPE_RECORD_SOURCE).updateDocument("");
        }
    }

    /**
     * getImageSource returns null when transformation validation fails, which leaves the rendering
     * view empty.
     */
    private void updateRenderingSource() throws BadLocationException {
        DOMSource imageSource = getImageSource();
        if (imageSource != null) {
            sourceCodeMap.get(DOC_TYPE_RENDERING_SOURCE).updateDocument(getStringFromDOMSource(imageSource));
        } else {
            sourceCodeMap.get(DOC_TYPE_RENDERING_SOURCE).updateDocument("");
        }
    }

    /**
     * Serializes with an identity transformer, indented with four spaces through a Xalan-specific
     * output property, and encoded as UTF-8. It returns null if the transform fails, after
     * reporting the error to the status.
     */
    protected String getStringFromDOMSource(DOMSource domSource) {
        StringWriter writer = null;
        String returnString = null;
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();

            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            writer = new StringWriter();

            StreamResult result = new StreamResult(writer);
            transformer.transform(domSource, result);
            returnString = writer.toString();
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException exc) {
                    logger.logExceptionIfDebugEnabled(exc);
                    addExecutionStatus(new ExceptionElement(exc));
                }
            }
        }
        return returnString;
    }

    @Override
    public EnvironmentSource getEnvironmentSource() {
        return environmentSource;
    }

    @Override
    public void setEnvironmentSource(Map<String, String> environment) {
        environmentSource.updateEnvironment(environment);
    }

    @Override
    public LabelId getLabelId() {
        return labelId;
    }

    @Override
    public void setLabelId(LabelId labelId) {
        this.labelId = labelId;
    }

    @Override
    public Page getPage() {
        return page;
    }

    @Override
    public void setPage(Page page) {
        this.page = page;
    }

    @Override
    public long getExternalId() {
        return externalId;
    }

    @Override
    public void setExternalId(long externalId) {
        this.externalId = externalId;
    }

    /**
     * Tags are stored without a label id; getLabelTags reads them back for whatever label id is
     * current.
     */
    @Override
    public void setLabelTags(Set<String> tags) {
        labelTagsLookup.setTagsForLabel(tags);
    }

    @Override
    public Set<String> getLabelTags() {
        return labelTagsLookup.getTagsForLabel(getLabelId());
    }

    /**
     * Never returns null: without a selected record or record document it builds a new document
     * holding only an empty Values root element, on every call.
     */
    @Override
    public org.w3c.dom.Document getXMLDocument() {
        if (container.getCurrentRecord() != null) {
            org.w3c.dom.Document document = container.getCurrentRecord().getDocument();
            return (document != null) ? document : getEmptyDocument();
        } else {
            return getEmptyDocument();
        }
    }

    private org.w3c.dom.Document getEmptyDocument() {
        org.w3c.dom.Document doc = xmlToolkit.newDocument();
        Element valuesElement = doc.createElement("Values");
        doc.appendChild(valuesElement);
        return doc;
    }

    /**
     * Registering a key again replaces the earlier view.
     */
    @Override
    public void setSourceCode(SourceEditorView sourceEdit, Object keyObject) {
        sourceCodeMap.put(keyObject, sourceEdit);
    }

    /**
     * The XSL text is returned only once a template file name exists, and records return their
     * stored content rather than the editor text. Other keys, including the record and rendering
     * source keys, give null, and so do exceptions after they are logged and reported.
     */
    @Override
    public String getSourceString(Object identifier) {
        try {
            if (identifier instanceof String && identifier.equals(DOC_TYPE_XSL) && xslFileName != null) {
                return sourceCodeMap.get(identifier).getSourceString();
            } else if (identifier instanceof XMLRecordInterface) {
                XMLRecordInterface record = (XMLRecordInterface) identifier;
                return record.getContentString();
            } else {
                return null;
            }
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        }
        return null;
    }

    /**
     * With render-all enabled every record is rendered first, which replaces the status with the
     * collected messages; updatePreview then renders the current record again and adds its own
     * messages.
     */
    @Override
    public void refresh() {
        if (automaticRendering) {
            if (isRenderAllRecordsEnabled()) {
                createPreviewForAllRecords(true);
            }
            updatePreview();
        }
    }

    @Override
    public void addExecutionStatus(ExecutionStatusElement<?> statusElement) {
        executionStatus.addElement(statusElement);
    }

    @Override
    public void addExecutionStatus(ExecutionStatusElement<?> statusElement, boolean refresh) {
        addExecutionStatus(statusElement);
        setChanged();
        notifyObservers();
    }

    @Override
    public String getXSLFileName() {
        return xslFileName;
    }

    /**
     * Builds the record XML for the current task: label id, page, external id, template and
     * current record document.
     */
    @Override
    public DOMSource getRecordSource() {
        try {
            if (isDataValidForPreview()) {
                TemplateXMLTask xmlTask = createTemplateTask();
                return updateImageFactory.buildRecordSource(xmlTask);
            }
            return null;
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
            return null;
        }

    }

    /**
     * Validates the template text as a stylesheet applied to the record source of the current
     * task. A SAX error is attached to the rendering source view and any other error to the XSL
     * view, so the user sees it in the relevant editor. Any exception counts as failure.
     */
    private boolean validateXSLTransformation() {
        try {
            XMLValidationResult errorHandler = xmlValidator.validate(new StreamSource(new StringReader(getSourceString(DOC_TYPE_XSL))),
                    updateImageFactory.buildRecordSource(createTemplateTask()));
            if (errorHandler.isErrorOcurred()) {
                addExecutionStatus(new XMLValidationElement(
                        errorHandler.getErrorHandler().isSaxError() ? sourceCodeMap.get(DOC_TYPE_RENDERING_SOURCE) : sourceCodeMap.get(DOC_TYPE_XSL),
                        errorHandler));
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            logger.logExceptionIfDebugEnabled(e);
            addExecutionStatus(new ExceptionElement(e));
            return false;
        }
    }

    /**
     * Runs transformation validation before building, so an invalid template yields null and adds
     * a status element on each call.
     */
    public DOMSource getImageSource() {
        try {
            if (isDataValidForPreview() && validateXSLTransformation()) {

                TemplateXMLTask xmlTask = createTemplateTask();

                return updateImageFactory.buildImageRenderingSource(xmlTask);
            }
            return null;
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
            return null;
        }
    }

    /**
     * The image's own status elements are copied into the model status. For an
     * ImageRenderingException with a cause, the field id comes from an OptionException cause when
     * it carries one, otherwise -1; without a cause nothing is reported. Every failure path
     * returns null.
     */
    private ESLImage getRenderedESLImage(boolean containsExceptionElements) {
        try {
            if (isDataValidForPreview()) {
                TemplateXMLTask xmlTask = createTemplateTask();
                ESLImage eslImage = updateImageFactory.createFromTemplateTask(xmlTask, executionStatus, containsExceptionElements, true);
                for (ExecutionStatusElement<?> element : eslImage.getStatus().getElements()) {
                    addExecutionStatus(element);
                }
                return eslImage;
            }
            return null;
        } catch (ImageRenderingException exc) {
            if (exc.getCause() != null) {
                int fieldId = -1;
                if (exc.getCause() instanceof OptionException) {
                    OptionException optionException = (OptionException) exc.getCause();
                    if (optionException.isFieldIdSet()) {
                        fieldId = optionException.getFieldId();
                    }
                }
                addExecutionStatus(new RenderingExceptionElement(exc, fieldId));
            }
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        }
        return null;
    }

    @Override
    public Image getRenderedImage() {
        return image != null ? image : getDefaultImage();
    }

    /**
     * Needs xslFileName to be set, because the template's parent folder becomes the working
     * directory of the DOMTemplateSource. The XSL text is parsed again on each call, so the task
     * always reflects the current editor state and current record.
     */
    protected TemplateXMLTask createTemplateTask() {
        File workingDirectory = new File(xslFileName).getParentFile();
        TemplateXMLTask xmlTask = new TemplateXMLTask(getLabelId(),
                TaskPriority.DEFAULT, getExternalId(), false,
                new DOMTemplateSource(workingDirectory,
                        getDOMSourceFromString(getSourceString(DOC_TYPE_XSL))),
                getXMLDocument(),
                getPage(), false);
        return xmlTask;
    }

    /**
     * Always true here; see the class comment for what it gates.
     */
    public boolean isDataValidForPreview() {
        return true;
    }

    /**
     * The content goes into the editor and is marked modified, so the first saveXSLFile writes it.
     * An existing file at the path is left untouched, because createNewFile does not overwrite.
     * The path also joins the recent templates.
     */
    @Override
    public void newXSLFile(String absolutePath, String content) {
        sourceCodeMap.get(DOC_TYPE_XSL).updateDocument(content);
        sourceCodeMap.get(DOC_TYPE_XSL).setFileName(absolutePath);
        xslModified = true;
        this.xslFileName = absolutePath;
        // create an empty file on disk
        try {
            new File(absolutePath).createNewFile();
            preferences.addRecentTemplate(new File(absolutePath));
        } catch (IOException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        } catch (BackingStoreException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        }
        setInputEnabled(!isDesignViewEnabled());
        clearExecutionStatus();
        refresh();
    }

    /**
     * Callers pass the inverse of the design-view preference, so the XSL text is editable only
     * outside design view.
     */
    public void setInputEnabled(boolean enabled) {
        sourceCodeMap.get(DOC_TYPE_XSL).setEditable(enabled);
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /**
     * Observers are notified before refresh so views drop old messages; refresh then renders again
     * under the new flag.
     */
    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        clearExecutionStatus();
        setChanged();
        notifyObservers();
        refresh();
    }

    public boolean isRenderAllRecordsEnabled() {
        return renderAllRecords;
    }

    /**
     * Switching render-all off while a record is selected re-validates that record's registered
     * editor view before refresh.
     */
    public void setRenderAllRecordsEnabled(boolean renderAllRecords) {
        this.renderAllRecords = renderAllRecords;
        clearExecutionStatus();
        if (renderAllRecords) {
            createPreviewForAllRecords(true);
        } else if (!renderAllRecords && getRecordsContainer().getCurrentRecord() != null) {
            validate(sourceCodeMap.get(getRecordsContainer().getCurrentRecord()));
        }
        refresh();
    }

    /**
     * Each record is selected before rendering because createTemplateTask reads the current record
     * through getXMLDocument. Status is cleared per record, and messages are gathered in a local
     * list, so the final status holds every record's messages. A failed validation marks failure
     * but still renders. Records whose rendering returns null get no entry in the returned map.
     */
    @Override
    public Map<XMLRecordInterface, BufferedImage> createPreviewForAllRecords(boolean active) {
        List<ExecutionStatusElement<?>> statusElements = new ArrayList<ExecutionStatusElement<?>>();
        renderingSuccessful = true;
        Map<XMLRecordInterface, BufferedImage> images = new HashMap<XMLRecordInterface, BufferedImage>();
        XMLRecordInterface selected = container.getCurrentRecord();

        for (XMLRecordInterface record : container.getAllRecords()) {

            clearExecutionStatus();
            if (!validate(record)) {
                for (ExecutionStatusElement<?> element : getStatus().getElements()) {
                    // Rendering exceptions are wrapped with their record so each message can be
                    // traced back to the record it came from.
                    if (element instanceof RenderingExceptionElement) {
                        statusElements.add(new RecordRenderingExceptionElement((RenderingExceptionElement) element, record));
                    } else {
                        statusElements.add(element);
                    }
                }
                renderingSuccessful = false;
            }

            container.setRecordSelected(record.getId());
            ESLImage eslImage = getRenderedESLImage(false);
            if (eslImage != null) {
                // renderingSuccessful ends up true only if every record succeeded: with three
                // records, a failure on the second keeps it false even if the third succeeds.
                renderingSuccessful = (!eslImage.isSuccessful()) ? false : renderingSuccessful;
                images.put(record, eslImage.getImage());
                for (ExecutionStatusElement<?> element : eslImage.getStatus().getElements()) {
                    if (element instanceof RenderingExceptionElement) {
                        statusElements.add(new RecordRenderingExceptionElement((RenderingExceptionElement) element, record));
                    } else {
                        statusElements.add(element);
                    }
                }
            } else {
                renderingSuccessful = false;
            }
        }

        clearExecutionStatus();
        for (ExecutionStatusElement<?> element : statusElements) {
            addExecutionStatus(element);
        }

        // restore the record that was selected before rendering
        if (selected != null) {
            container.setRecordSelected(selected.getId());
        }
        return images;
    }

    /**
     * Only casts, so any key that is not a record throws ClassCastException.
     */
    public XMLRecordInterface getRecord(Object identifier) {
        return (XMLRecordInterface) identifier;
    }

    /**
     * Closes whichever record the container has current.
     */
    public void closeCurrentRecord(Object identifier) {
        container.closeCurrentRecord();
    }

    public boolean isDesignViewEnabled() {
        return preferences.isDesignModeEnabled();
    }

    /**
     * Only persists the preference; editability changes on the next openXSLFile or newXSLFile,
     * which read it.
     */
    public void setDesignViewEnabled(boolean designView) {
        try {
            preferences.storeDesignModeEnabled(designView);
        } catch (BackingStoreException exc) {
            logger.error("Could not store design mode preference value");
            logger.logExceptionIfDebugEnabled(exc);
        }
    }

    public boolean isXSLModified() {
        return xslModified;
    }

    public DOMSource getXSLDOMSource() {
        return getDOMSourceFromString(getSourceString(DOC_TYPE_XSL));
    }

    public List<String> getRecentTemplates() {
        return preferences.getRecentTemplates();
    }

    public List<String> getRecentRecords() {
        return preferences.getRecentRecords();
    }

    public void setAutomaticRenderingEnabled(boolean automaticRendering) {
        this.automaticRendering = automaticRendering;
    }

    public boolean isAutomaticRenderingEnabled() {
        return automaticRendering;
    }

    /**
     * Renders even when automatic rendering is off, then sends the rendered image, or the default,
     * to observers.
     */
    public void triggerTemplateRendering() {
        clearExecutionStatus();
        updatePreview();
        setChanged();
        notifyObservers(getRenderedImage());
    }

    @Override
    public Boolean wasRenderingSuccessful() {
        return renderingSuccessful;
    }

    /**
     * Wraps the root element of the built record source. An ImageRenderingException is reported to
     * the status while other exceptions are only logged; both return the previously cached value,
     * or null.
     */
    public XMLRecordSource getXMLRecord() {
        try {
            org.w3c.dom.Document document = (org.w3c.dom.Document) updateImageFactory.buildRecordSource(
                    createTemplateTask()).getNode();
            xmlRecord = new XMLRecordSource(document.getDocumentElement(), this);
        } catch (ImageRenderingException exc) {
            logger.logExceptionIfDebugEnabled(exc);
            addExecutionStatus(new ExceptionElement(exc));
        } catch (Exception exc) {
            logger.logExceptionIfDebugEnabled(exc);
        }
        return xmlRecord;
    }

    @Override
    public XMLRecordsContainer getRecordsContainer() {
        return container;
    }

    @Override
    public TemplateEditorPreferences getPreferences() {
        return preferences;
    }

    @Override
    public void triggerUpdate() {
        setChanged();
        notifyObservers();
    }

    /**
     * Swaps the container without notifying observers or rendering again.
     */
    @Override
    public void updateContainer(XMLRecordsContainer container) {
        this.container = container;
    }

    public boolean canSendImageToLabels() {
        // A null renderingSuccessful, before any render, gives false and is checked first so
        // unboxing cannot throw.
        return renderingSuccessful != null && renderingSuccessful && (container != null) && (container instanceof XMLServerRecordsContainer);
    }

    @Override
    public ServiceAddress getServerAddress() {
        return serverAddress;
    }

    @Override
    public void setServerAddress(ServiceAddress serverAddress) {
        this.serverAddress = serverAddress;
    }

    protected XMLValidator getValidator() {
        return xmlValidator;
    }

    /**
     * Same folder createTemplateTask uses, so it also needs a template file name.
     */
    public File getWorkingDirectory() {
        return new File(xslFileName).getParentFile();
    }
}
