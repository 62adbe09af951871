/*
 * Checks XML in two ways, each returning an XMLValidationResult around a fresh
 * XMLValidationErrorHandler. validateXML parses a string namespace-aware and records why it is not
 * well-formed. validate runs a stylesheet on a DOM record and records stylesheet errors as
 * non-SAX; if the transformation throws, it stops there. Otherwise it serializes the output to
 * text and validates that text against the schema loaded once in the constructor, recording SAX
 * errors. Because the handler keeps the origin of its first error, isSaxError then tells whether
 * the stylesheet or its output failed.
 */
package at.draverel.toolkit.xml;

import at.draverel.toolkit.InitializationException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks XML text for well-formedness, and checks what a stylesheet makes of a record against a
 * schema from the class path folder /xsd/.
 */
public class XMLValidator {

	private final Schema schema;

	public XMLValidator(String xsdName) throws InitializationException {
		// With a leading slash, getResource resolves from the class path root, not from this
		// class's package.
		URL schemaUrl = XMLValidator.class.getResource("/xsd/" + xsdName);
		if (schemaUrl == null) {
			throw new InitializationException("Schema /xsd/%s not found on the class path", xsdName);
		}
		try {
			schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaUrl);
		} catch (SAXException exc) {
			throw new InitializationException(exc);
		}
	}

	/**
	 * Parses the text; the result holds the errors that make it not well-formed.
	 */
	public XMLValidationResult validateXML(String xml) {
		XMLValidationErrorHandler errorHandler = new XMLValidationErrorHandler();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(errorHandler);
			// A null string is parsed as empty text, which is not well-formed, so it yields a
			// recorded error instead of a NullPointerException.
			builder.parse(new InputSource(new StringReader(xml == null ? "" : xml)));
		} catch (SAXParseException exc) {
			// The contains check keeps an exception already passed to the handler from being added
			// again when the parser also throws it.
			if (!errorHandler.getErrors().contains(exc)) {
				errorHandler.addError(exc, true);
			}
		} catch (SAXException | IOException | ParserConfigurationException exc) {
			// Failures without a location are wrapped with line and column -1, so every entry in
			// the result has the same type.
			errorHandler.addError(new SAXParseException(exc.getMessage(), null, null, -1, -1, exc), true);
		}
		return new XMLValidationResult(errorHandler);
	}

	/**
	 * Runs the stylesheet on the record and validates the output, written as the editor shows it
	 * (indented by 4), against the schema. Errors of the stylesheet itself are not SAX errors.
	 */
	public XMLValidationResult validate(Source xsl, DOMSource record) {
		final XMLValidationErrorHandler errorHandler = new XMLValidationErrorHandler();
		String output;
		try {
			TransformerFactory factory = TransformerFactory.newInstance();
			// The listener records stylesheet compile and run errors as non-SAX; warnings are
			// dropped, as in the SAX handler.
			factory.setErrorListener(new ErrorListener() {
				public void warning(TransformerException exception) {
				}

				public void error(TransformerException exception) {
					errorHandler.addError(toParseException(exception), false);
				}

				public void fatalError(TransformerException exception) {
					errorHandler.addError(toParseException(exception), false);
				}
			});
			Transformer transformer = factory.newTransformer(xsl);
			DOMResult result = new DOMResult();
			transformer.transform(record, result);
			StringWriter writer = new StringWriter();
			// Validating the serialized text rather than the DOM result gives line and column
			// numbers that refer to that indented text.
			Transformer serializer = factory.newTransformer();
			serializer.setOutputProperty(OutputKeys.INDENT, "yes");
			serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
			serializer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			serializer.transform(new DOMSource(result.getNode()), new StreamResult(writer));
			output = writer.toString();
		} catch (TransformerException exc) {
			// If the listener already recorded the cause, the first error is kept. The thrown
			// exception is added only when nothing was recorded, and no schema check follows.
			if (errorHandler.getErrors().isEmpty()) {
				errorHandler.addError(toParseException(exc), false);
			}
			return new XMLValidationResult(errorHandler);
		}
		try {
			Validator validator = schema.newValidator();
			validator.setErrorHandler(errorHandler);
			validator.validate(new StreamSource(new StringReader(output)));
		} catch (SAXParseException exc) {
			if (!errorHandler.getErrors().contains(exc)) {
				errorHandler.addError(exc, true);
			}
		} catch (SAXException | IOException exc) {
			errorHandler.addError(new SAXParseException(exc.getMessage(), null, null, -1, -1, exc), true);
		}
		return new XMLValidationResult(errorHandler);
	}

	/**
	 * Copies the locator's position when the transformer supplied one, otherwise uses -1, and
	 * keeps the original exception as cause.
	 */
	private static SAXParseException toParseException(TransformerException exception) {
		SourceLocator locator = exception.getLocator();
		return new SAXParseException(exception.getMessage(), locator != null ? locator.getPublicId() : null,
				locator != null ? locator.getSystemId() : null, locator != null ? locator.getLineNumber() : -1,
				locator != null ? locator.getColumnNumber() : -1, exception);
	}
}
