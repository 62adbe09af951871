/*
 * Reads XML records and writes them back to files. The four public parseRecord overloads differ
 * only in input form: an InputSource, File, DOMSource or file name. Each gets the root Element
 * from XMLToolkit and passes it to the private overload, which wraps it in an XMLRecordSource tied
 * to the given template model. storeRecord goes the other way, writing a record's DOM source to a
 * file through an indenting transformer.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class RecordXMLSerializer implements XMLSerializer<XMLRecord> {

    private final XMLToolkit xmlToolkit;

    /**
     * InitializationException can only come from creating the XMLToolkit that all parse overloads
     * share.
     */
    public RecordXMLSerializer() throws InitializationException {
        this.xmlToolkit = new XMLToolkit();
    }

    public XMLRecordSource parseRecord(final InputSource inputSource, final TemplateModel templateModel) throws SerializeException {
        final Element root = xmlToolkit.getDocumentRoot(inputSource);
        return parseRecord(root, templateModel);
    }

    public XMLRecordSource parseRecord(final File templateFile, final TemplateModel templateModel) throws FileNotFoundException, SerializeException {
        final Element root = xmlToolkit.getDocumentRootFromFile(templateFile);
        return parseRecord(root, templateModel);
    }

    public XMLRecordSource parseRecord(final DOMSource domSource, final TemplateModel templateModel) throws SerializeException {
        final Element root = xmlToolkit.getDocumentRoot(domSource);
        return parseRecord(root, templateModel);
    }

    /**
     * Same as the File overload, with the name turned into a File first.
     */
    public XMLRecordSource parseRecord(final String xmlFileName, final TemplateModel templateModel) throws SerializeException, FileNotFoundException {
        Element root = xmlToolkit.getDocumentRootFromFile(new File(xmlFileName));
        return parseRecord(root, templateModel);
    }

    private XMLRecordSource parseRecord(final Element root, final TemplateModel templateModel) throws SerializeException {
        return new XMLRecordSource(root, templateModel);
    }

    public void storeRecord(final XMLRecordSource xmlRecord, final String xmlFileName) throws SerializeException {
        try {
            final Result xmlResult = new StreamResult(new File(xmlFileName));
            // create documenttransformer
            final TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // newTransformer without a stylesheet gives an identity transform, so the DOM is
            // written as is apart from formatting.
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT only asks for line breaks; this transformer-specific property sets the indent
            // width to four spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.transform(xmlRecord.getDOMSource(), xmlResult);
        } catch (Exception exc) {
            throw new SerializeException(exc);
        }
    }
}
