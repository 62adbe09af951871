/*
 * Streams an input stream through SAX to a given content handler. The constructor prepares one
 * namespace-aware factory; each parseXML call builds a new parser and reader from it, so calls
 * share no reader. Parser setup, SAX and I/O failures all leave as SerializeException.
 */
package at.draverel.toolkit.xml.sax;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Streams XML documents to SAX content handlers. The parser is namespace-aware, so handlers get the
 * local names of the elements.
 */
public class SAXXMLToolkit {

	private final SAXParserFactory parserFactory;

	public SAXXMLToolkit() throws InitializationException {
		try {
			// Factory lookup fails with runtime errors, which are rewrapped as the checked
			// InitializationException.
			parserFactory = SAXParserFactory.newInstance();
			parserFactory.setNamespaceAware(true);
		} catch (RuntimeException exc) {
			throw new InitializationException(exc, "Could not set up the SAX parser");
		}
	}

	public void parseXML(InputStream inputStream, ContentHandler contentHandler) throws SerializeException {
		try {
			XMLReader reader = parserFactory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			// A SAXException thrown by the handler itself, such as for an invalid task id, also
			// ends up in the catch below.
			reader.parse(new InputSource(inputStream));
		} catch (ParserConfigurationException | SAXException | IOException exc) {
			throw new SerializeException(exc);
		}
	}
}
