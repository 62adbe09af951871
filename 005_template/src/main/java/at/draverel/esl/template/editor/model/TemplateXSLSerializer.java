/*
 * Parses XSL templates for the designer. Each public parseTemplate overload takes an InputSource,
 * File or DOMSource, gets the root Element from XMLToolkit and hands it to the private overload.
 * That overload builds an XSLTemplate bound to the DesignTemplateModel given at construction. The
 * option, barcode, tree and image-rendering exceptions declared on each overload pass up from that
 * private step unchanged.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.ImageRenderingException;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.TreeException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.File;
import java.io.FileNotFoundException;

import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class TemplateXSLSerializer implements XMLSerializer<XSLTemplate> {

    private final XMLToolkit xmlToolkit;
    /**
     * Fixed at construction and shared by every XSLTemplate this serializer builds.
     */
    private final DesignTemplateModel templateModel;

    /**
     * InitializationException can only come from creating the XMLToolkit.
     */
    public TemplateXSLSerializer(final DesignTemplateModel templateModel) throws InitializationException {
        this.xmlToolkit = new XMLToolkit();
        this.templateModel = templateModel;
    }

    public XSLTemplate parseTemplate(final InputSource inputSource) throws SerializeException, OptionException, BarcodeException, TreeException, ImageRenderingException {
        final Element root = xmlToolkit.getDocumentRoot(inputSource);
        return parseTemplate(root);
    }

    public XSLTemplate parseTemplate(final File templateFile) throws FileNotFoundException, SerializeException, OptionException, BarcodeException, TreeException, ImageRenderingException {
        final Element root = xmlToolkit.getDocumentRootFromFile(templateFile);
        return parseTemplate(root);
    }

    public XSLTemplate parseTemplate(final DOMSource domSource) throws SerializeException, OptionException, BarcodeException, TreeException, ImageRenderingException {
        final Element root = xmlToolkit.getDocumentRoot(domSource);
        return parseTemplate(root);
    }

    // this will always be an xsl template
    private XSLTemplate parseTemplate(final Element root) throws SerializeException, OptionException, BarcodeException, TreeException, ImageRenderingException {
        return new XSLTemplate(root, templateModel);
    }

}
