/*
 * Fills in a handler's HttpResponse. respondDocument serializes a DOM document as UTF-8 XML,
 * optionally gzipped, and sets 200. respondMessage wraps a text in a Message element and sends it
 * uncompressed. respond writes a text body with any status.
 */
package at.draverel.toolkit.http;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.EntityTemplate;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The answer of a handler method.
 */
public class WebserviceResponse {

	private final HttpResponse response;

	WebserviceResponse(HttpResponse response) {
		this.response = response;
	}

	public void respondDocument(Document document, boolean gzip) throws IOException, SerializeException {
		EntityTemplate entity = new EntityTemplate(XMLContentProducerFactory.newInstance().createContentProducer(document));
		entity.setContentType(ContentType.APPLICATION_XML.withCharset("UTF-8").toString());
		if (gzip) {
			// With gzip the whole document is serialized into memory first; closing the
			// GZIPOutputStream at the end of the try writes the trailer before toByteArray reads
			// the bytes.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
				entity.writeTo(out);
			}
			ByteArrayEntity zipped = new ByteArrayEntity(bytes.toByteArray(), ContentType.APPLICATION_XML.withCharset("UTF-8"));
			zipped.setContentEncoding("gzip");
			response.setEntity(zipped);
		} else {
			response.setEntity(entity);
		}
		// Only 200 is set here; error statuses go through respond.
		response.setStatusCode(HttpStatus.SC_OK);
	}

	/**
	 * Answers with &lt;Message&gt;text&lt;/Message&gt;.
	 */
	public void respondMessage(String message) throws IOException, InitializationException, SerializeException {
		Document document = new XMLToolkit().newDocument();
		Element root = document.createElement("Message");
		root.setTextContent(message);
		document.appendChild(root);
		respondDocument(document, false);
	}

	public void respond(int statusCode, String text, ContentType contentType) {
		response.setStatusCode(statusCode);
		// The text is encoded in the content type's own charset, so the bytes match the declared
		// Content-Type.
		response.setEntity(new ByteArrayEntity(text.getBytes(contentType.getCharset()), contentType));
	}
}
