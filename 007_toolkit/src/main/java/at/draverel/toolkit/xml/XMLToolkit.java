/*
 * Parses XML into DOM elements from input sources, files, streams or DOM sources, and runs
 * identity or stylesheet transformations, turning parse and transform failures into
 * SerializeException. The two factories are set up once in the constructor. Every parse asks
 * newDocumentBuilder for a fresh builder and every transform asks for a fresh transformer, so none
 * is reused between calls. The file and stream readers both end in getDocumentRoot(InputSource).
 */
package at.draverel.toolkit.xml;

import at.draverel.toolkit.InitializationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM parsing and XSL transformation. Documents are parsed namespace-aware; a new parser is made for
 * every call, so one toolkit may be shared between threads.
 */
public class XMLToolkit {

	private final DocumentBuilderFactory documentBuilderFactory;
	private final TransformerFactory transformerFactory;

	public XMLToolkit() throws InitializationException {
		try {
			documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// Without this, elements carry no namespace URI and prefixed names are not split into
			// prefix and local name.
			documentBuilderFactory.setNamespaceAware(true);
			transformerFactory = TransformerFactory.newInstance();
		} catch (RuntimeException exc) {
			throw new InitializationException(exc, "Could not set up the XML parser");
		}
	}

	public Document newDocument() {
		return newDocumentBuilder().newDocument();
	}

	public Element getDocumentRoot(InputSource inputSource) throws SerializeException {
		try {
			return newDocumentBuilder().parse(inputSource).getDocumentElement();
		} catch (SAXException | IOException exc) {
			throw new SerializeException(exc);
		}
	}

	public Element getDocumentRoot(DOMSource domSource) throws SerializeException {
		// Accepts a source wrapping either a whole document, whose root is returned, or an
		// element, returned as it is. Any other node type, or a null node, fails both instanceof
		// checks and ends in SerializeException.
		Node node = domSource.getNode();
		if (node instanceof Document) {
			return ((Document) node).getDocumentElement();
		}
		if (node instanceof Element) {
			return (Element) node;
		}
		throw new SerializeException("The source holds no document");
	}

	public Element getDocumentRootFromFile(File file) throws FileNotFoundException, SerializeException {
		try (InputStream inputStream = new FileInputStream(file)) {
			InputSource inputSource = new InputSource(inputStream);
			// Gives the parser a base for relative references such as a DTD or external entities,
			// and a file location to report in parse errors.
			inputSource.setSystemId(file.toURI().toString());
			return getDocumentRoot(inputSource);
		} catch (FileNotFoundException exc) {
			throw exc;
		} catch (IOException exc) {
			throw new SerializeException(exc);
		}
	}

	public Element getDocumentRootFromInputStream(InputStream inputStream) throws SerializeException {
		// No system id is set, unlike in the file variant, so relative references in the document
		// have no base to resolve against.
		return getDocumentRoot(new InputSource(inputStream));
	}

	/**
	 * Copies the source to the result unchanged (serializes or parses).
	 */
	public void transform(Source source, Result result) throws SerializeException {
		try {
			// A transformer made without a stylesheet copies the source to the result: DOMSource
			// to StreamResult serializes, and StreamSource to DOMResult parses.
			transformerFactory.newTransformer().transform(source, result);
		} catch (TransformerException exc) {
			throw new SerializeException(exc);
		}
	}

	/**
	 * Runs the stylesheet on the source, with the parameters handed to the stylesheet.
	 */
	public void transform(Source xslt, Source source, Result result, Map<String, String> parameters)
			throws SerializeException {
		try {
			Transformer transformer = transformerFactory.newTransformer(xslt);
			if (parameters != null) {
				for (Map.Entry<String, String> parameter : parameters.entrySet()) {
					transformer.setParameter(parameter.getKey(), parameter.getValue());
				}
			}
			transformer.transform(source, result);
		} catch (TransformerException exc) {
			throw new SerializeException(exc);
		}
	}

	private DocumentBuilder newDocumentBuilder() {
		try {
			return documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException exc) {
			throw new IllegalStateException(exc);
		}
	}
}
