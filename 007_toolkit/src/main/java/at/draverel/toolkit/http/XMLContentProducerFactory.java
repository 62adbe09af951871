/*
 * Builds XMLContentProducer instances whose transformer serializes a DOM document unchanged, as
 * UTF-8 with two-space indentation, and gives the same output as a String. Each producer gets its
 * own transformer from newTransformer, so no two producers share one. toString runs a producer
 * into a byte buffer and decodes it with the charset the transformer writes.
 */
package at.draverel.toolkit.http;

import at.draverel.toolkit.xml.SerializeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

import org.w3c.dom.Document;

/**
 * Makes content producers that write documents as indented UTF-8 XML.
 */
public class XMLContentProducerFactory {

	private final TransformerFactory transformerFactory;

	private XMLContentProducerFactory() {
		transformerFactory = TransformerFactory.newInstance();
	}

	public static XMLContentProducerFactory newInstance() {
		return new XMLContentProducerFactory();
	}

	public XMLContentProducer createContentProducer(Document document) throws SerializeException {
		// Null parameters make the producer skip its setParameter loop, so the transformer copies
		// the document as it is.
		return new XMLContentProducer(document, newTransformer(), null);
	}

	public String toString(Document document) throws SerializeException, IOException {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		createContentProducer(document).writeTo(outputStream);
		// Decoding as UTF-8 matches the ENCODING output property set in newTransformer; changing
		// one without the other garbles non-ASCII text.
		return outputStream.toString(StandardCharsets.UTF_8);
	}

	private Transformer newTransformer() throws SerializeException {
		try {
			Transformer transformer = transformerFactory.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			return transformer;
		} catch (TransformerConfigurationException exc) {
			throw new SerializeException(exc);
		}
	}
}
