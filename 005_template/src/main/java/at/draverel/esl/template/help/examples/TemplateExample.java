/*
 * Wraps one example definition and its files so it can be shown and rendered. The constructor
 * turns the directory into an absolute path and reads the template file, plus the record file when
 * one is named, into strings for display. process() builds a template task from the same files,
 * renders it through the image factory, and gathers the render's status entries into one
 * ExecutionStatus. getStatus() returns null and getImage() returns null until process() has run;
 * each run replaces the status, but the image changes only when rendering succeeds.
 */
package at.draverel.esl.template.help.examples;

import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.tasks.TemplateTask;
import at.draverel.esl.tasks.TemplateXMLTask;
import at.draverel.esl.tasks.UpdateImageFactory;
import at.draverel.esl.template.ESLImage;
import at.draverel.esl.template.FileTemplateSource;
import at.draverel.esl.updatetask.TaskPriority;
import at.draverel.esl.wireless.Address;
import at.draverel.toolkit.ExceptionElement;
import at.draverel.toolkit.ExecutionStatus;
import at.draverel.toolkit.ExecutionStatusElement;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.definition.Example;
import at.draverel.toolkit.definition.ExampleCategory;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateExample {

    private final Example example;
    private final String directory;

    private String templateSourceCode;
    private String recordSourceCode;

    private UpdateImageFactory updateImageFactory;
    private XMLToolkit xmlToolkit;
    private BufferedImage image;
    private ExecutionStatus status;

    public TemplateExample(Example example, String directory) throws InitializationException {
        this.example = example;
        // Each file path below is joined to this directory with FilenameUtils.concat, so relative
        // example filenames resolve under it.
        this.directory = new File(directory).getAbsolutePath();

        // Create objects
        updateImageFactory = new UpdateImageFactory();
        xmlToolkit = new XMLToolkit();

        // Read resources
        try {
            // readFileToString without a charset uses the platform default encoding. Any read
            // failure aborts construction as an InitializationException, so a missing template
            // file means no object.
            templateSourceCode = FileUtils.readFileToString(new File(FilenameUtils.concat(this.directory, example.getTemplateFilename())));
            // The record file is optional
            if(example.getRecordFilename() != null) {
                recordSourceCode = FileUtils.readFileToString(new File(FilenameUtils.concat(this.directory, example.getRecordFilename())));
            }
        } catch (IOException e) {
            throw new InitializationException(e);
        }
    }

    public String getTitle() {
        return example.getTitle();
    }

    public String getDescription() {
        return example.getDescription();
    }

    public String getTemplateFilename() {
        return example.getTemplateFilename();
    }

    public String getTemplateSourceCode() {
        return templateSourceCode;
    }

    public String getRecordFilename() {
        return example.getRecordFilename();
    }

    public String getRecordSourceCode() {
        return recordSourceCode;
    }

    public ExecutionStatus getStatus() {
        return status;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void process() {
        // A new status on every call keeps entries from an earlier run out of this one.
        status = new ExecutionStatus();
        try {
            ESLImage eslImage = updateImageFactory.createFromTemplateTask(createTemplateTask(), status, false, true);
            image = eslImage.getImage();
            // Entries reported on the rendered image are copied into this example's status so
            // callers read a single list.
            for(ExecutionStatusElement<?> e : eslImage.getStatus().getElements()) {
                status.addElement(e);
            }
        } catch (Exception e) {
            // Any failure is caught here, including label id parsing, file reading and record
            // parsing, and becomes a status entry. image keeps whatever an earlier successful run
            // left.
            status.addElement(new ExceptionElement(e));
        }
    }

    /**
     * The template is read again from disk through FileTemplateSource, not from
     * templateSourceCode, so an edit to the file after construction changes the render but not the
     * shown source.
     */
    private TemplateTask createTemplateTask() throws FileNotFoundException, SerializeException {
        return new TemplateXMLTask(
                getLabelId(),
                TaskPriority.DEFAULT,
                0L,
                false,
                new FileTemplateSource(new File(FilenameUtils.concat(directory, example.getTemplateFilename()))),
                getRecord(),
                Page.PAGE_0,
                false
        );
    }

    /**
     * Without a record file the template still gets a record: a new document whose only content is
     * an empty "Values" root.
     */
    private Document getRecord() throws FileNotFoundException, SerializeException {
        if(example.getRecordFilename() == null) {
            Document newDocument = xmlToolkit.newDocument();
            Element valuesElement = newDocument.createElement("Values");
            newDocument.appendChild(valuesElement);
            return newDocument;
        } else {
            // The record file is parsed fresh on each call, and the root's owner document is
            // returned.
            return xmlToolkit.getDocumentRootFromFile(new File(FilenameUtils.concat(directory, example.getRecordFilename()))).getOwnerDocument();
        }
    }

    /**
     * Parsed from the example's string on every call; nothing is cached.
     */
    public LabelId getLabelId() {
        return new LabelId(Address.fromString(example.getLabelId()));
    }

    public String getId() {
        return example.getId();
    }

    public ExampleCategory[] getCategories() {
        return example.getCategories();
    }
}
