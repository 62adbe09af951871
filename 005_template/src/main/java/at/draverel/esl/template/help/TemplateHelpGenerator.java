/*
 * Builds the static help site in a destination folder. It wipes the folder, copies the help source
 * tree into it, and loads the copied reference.xsl as one shared Transformer that every page
 * writer then uses. Pages come from three sources: the index and general XML sources, DOM
 * documents built by UtilsXMLSerializer and TemplateNodeXMLSerializer, and one processed
 * TemplateExample per Example constant. All of it runs inside the constructor, in a fixed order,
 * because the stylesheet exists only after the copy and every writer reads the transformer field.
 */
package at.draverel.esl.template.help;

import at.draverel.esl.template.DefaultTemplateUtils;
import at.draverel.esl.template.help.examples.TemplateExample;
import at.draverel.esl.template.help.examples.TemplateExampleXMLSerializer;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.definition.Example;
import at.draverel.toolkit.definition.ExampleCategory;
import at.draverel.toolkit.http.XMLContentProducer;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.http.entity.ContentProducer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateHelpGenerator {

    /**
     * Set up in the static block below, so logging is ready before main or the constructor reports
     * example progress.
     */
    static ESLLogger logger;

    static {
        ESLLogger.initLogger(true);
        logger = ESLLogger.getLogger(TemplateHelpGenerator.class);
    }

    /**
     * The first argument, when present, overrides the destination folder; otherwise
     * HELP_DST_DIRECTORY is used. An InitializationException is only printed, so main still
     * returns normally.
     */
    public static void main(String[] args) {
        try {
            if (args != null && args.length > 0) {
                new TemplateHelpGenerator(args[0]);
            } else {
                new TemplateHelpGenerator();
            }
        } catch (InitializationException e) {
            e.printStackTrace();
        }
    }

    /**
     * Relative paths resolve against the working directory, so the generator must be started from
     * the folder that contains data/help/src.
     */
    private static final String HELP_SRC_DIRECTORY = "data/help/src";
    public static final String HELP_DST_DIRECTORY = "../../help/";

    private static final String GENERAL_XML_FILE = "general.xml";
    public static final String INDEX_XML_FILE = "index.xml";

    private XMLToolkit xmlToolkit;
    private TemplateExampleXMLSerializer serializer;

    /**
     * The one stylesheet transformer, read by both transformFile and writeDocument. It is final,
     * so the constructor's try block assigns it exactly once.
     */
    private final Transformer transformer;
    private String destinationFolder;

    public TemplateHelpGenerator(String destinationFolder) throws InitializationException {
        this.destinationFolder = destinationFolder;
        this.xmlToolkit = new XMLToolkit();
        this.serializer = new TemplateExampleXMLSerializer();

        // Recreate destination directory
        if (new File(destinationFolder).exists()) {
            FileUtils.deleteQuietly(new File(destinationFolder));
        }

        try {
            // Copy the help sources into the destination dir
            createOutputDirectory(HELP_SRC_DIRECTORY, destinationFolder);
            transformer = createTransformer(new StreamSource(new File(destinationFolder, "reference.xsl")));
            // The XML sources are read from HELP_SRC_DIRECTORY and not from the copy, because
            // createOutputDirectory deletes the copied index.xml and general.xml.
            transformFile(new File(HELP_SRC_DIRECTORY, INDEX_XML_FILE), new File(destinationFolder, "index.html"));
            transformFile(new File(HELP_SRC_DIRECTORY, GENERAL_XML_FILE), new File(destinationFolder, "general.html"));

            UtilsXMLSerializer utilsSerializer = new UtilsXMLSerializer();
            writeDocument(new File(destinationFolder, "utils.html"), utilsSerializer.toXML(DefaultTemplateUtils.class));
            
            TemplateNodeXMLSerializer nodeSerializer = new TemplateNodeXMLSerializer();
            Map<String, Document> documents = nodeSerializer.toXML();
            // The "index" entry becomes elements.html, and every other key is a TemplateNode name
            // that becomes fields/<name>.html; for example, key BARCODE is written to
            // fields/BARCODE.html. FileOutputStream creates no parent folders, so fields/ must
            // already exist in the copied source tree.
            for (String key : documents.keySet()) {
                if (key.equals("index")) {
                    writeDocument(new File(destinationFolder, String.format("elements.html", key)), documents.get(key));
                } else {
                    writeDocument(new File(destinationFolder, String.format("fields/%s.html", key)), documents.get(key));
                }
            }

            List<TemplateExample> templateExamples = new ArrayList<>();
            // Examples are handled in the enum's declaration order, and each is processed before
            // it is collected. The collected list feeds the example and category pages.
            for (Example example : Example.values()) {
                logger.info("Processing example %s (%s)", example.getId(), example.getTemplateFilename());
                TemplateExample templateExample = new TemplateExample(example, destinationFolder);
                templateExample.process();
                templateExamples.add(templateExample);
            }

            writeTemplateExample(templateExamples);
        } catch (Exception exc) {
            throw new InitializationException(exc);
        }
    }

    public TemplateHelpGenerator() throws InitializationException {
        this(HELP_DST_DIRECTORY);
    }

    /**
     * Sets indentation with the standard output key and four-space width with the Apache-specific
     * indent-amount key. Configuration errors become unchecked exceptions, which the constructor's
     * catch-all then wraps.
     */
    private Transformer createTransformer(Source xsltSource) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(xsltSource);
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            return transformer;
        } catch (TransformerConfigurationException exc) {
            throw new RuntimeException(exc);
        }
    }

    /**
     * The name filter is passed as the copy filter, so any file or directory named .svn is
     * skipped, together with its contents. The later deletes use the destinationFolder field
     * rather than the parameter; the two agree because the constructor sets the field before
     * calling this.
     */
    private void createOutputDirectory(String helpSrcDirectory, String helpDstDirectory) throws IOException {
        File srcDirectory = new File(helpSrcDirectory);
        File dstDirectory = new File(helpDstDirectory);

        FileUtils.copyDirectory(srcDirectory, dstDirectory, FileFilterUtils.notFileFilter(FileFilterUtils.nameFileFilter(".svn")));
        FileUtils.deleteQuietly(new File(destinationFolder, GENERAL_XML_FILE));
        FileUtils.deleteQuietly(new File(destinationFolder, INDEX_XML_FILE));
    }

    private void writeDocument(File destinationFile, Document document) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(destinationFile);
            // Writing the DOM is handed to XMLContentProducer together with the shared
            // transformer. The stream is closed in finally even when writing fails.
            ContentProducer contentProducer = new XMLContentProducer(document, transformer, null);
            contentProducer.writeTo(outputStream);
        } finally {
            StreamUtils.close(outputStream);
        }
    }

    private void transformFile(File sourceFile, File targetFile) throws IOException {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(targetFile);
            Source source = new StreamSource(sourceFile);
            Result result = new StreamResult(outputStream);

            // Transformer instances are not thread-safe, so transforms are serialized on the
            // shared instance. A TransformerException is rethrown as IOException, so callers
            // handle a single failure type.
            synchronized (transformer) {
                transformer.transform(source, result);
            }
        } catch (TransformerException exc) {
            throw new IOException(exc);
        } finally {
            StreamUtils.close(outputStream);
        }
    }

    /**
     * Writes one page per example, then one page per category, then a categories index. An example
     * in categories A and B lands in both lists and so appears on both category pages. An example
     * with no categories still gets its own page but is listed on no category page.
     */
    private void writeTemplateExample(List<TemplateExample> examples) throws IOException, SerializeException {
        // A TreeMap sorts categories by ExampleCategory's natural ordering, which fixes the order
        // of the index; it also means the keys must be comparable.
        Map<ExampleCategory, List<TemplateExample>> categoryMap = new TreeMap<>();
        for (TemplateExample example : examples) {
            for (ExampleCategory category : example.getCategories()) {
                if (!categoryMap.containsKey(category)) {
                    categoryMap.put(category, new ArrayList<>());
                }

                categoryMap.get(category).add(example);
            }

            Document document = xmlToolkit.newDocument();
            Element exampleElement = serializer.toXML(document, example);
            Element root = document.createElement("SingleExample");
            root.appendChild(exampleElement);
            document.appendChild(root);

            // Example pages and category pages share examples/ and are both named by id. If a
            // category id equals an example id, the category page written later overwrites the
            // example page.
            writeDocument(new File(destinationFolder, String.format("examples/%s.html", example.getId())), document);
        }

        Document categoryIndexDocument = xmlToolkit.newDocument();
        Element rootCategoryElement = categoryIndexDocument.createElement("Categories");
        // Each category adds an index entry, with its id as an attribute and its name as text. It
        // also gets its own page, whose Examples root holds every grouped example serialized again
        // into that page's document.
        for (ExampleCategory category : categoryMap.keySet()) {
            Element categoryElement = categoryIndexDocument.createElement("Category");
            categoryElement.setAttribute("id", category.getCategoryId());
            categoryElement.setTextContent(category.getCategoryName());
            rootCategoryElement.appendChild(categoryElement);

            Document categoryDocument = xmlToolkit.newDocument();
            Element examplesElement = categoryDocument.createElement("Examples");
            for (TemplateExample example : categoryMap.get(category)) {
                Element exampleElement = serializer.toXML(categoryDocument, example);
                examplesElement.appendChild(exampleElement);
            }

            categoryDocument.appendChild(examplesElement);
            writeDocument(new File(destinationFolder, String.format("examples/%s.html", category.getCategoryId())), categoryDocument);

        }
        // The root is attached only after the loop; DOM allows filling a detached element first.
        categoryIndexDocument.appendChild(rootCategoryElement);
        writeDocument(new File(destinationFolder, "examples/categories.html"), categoryIndexDocument);
    }

}
