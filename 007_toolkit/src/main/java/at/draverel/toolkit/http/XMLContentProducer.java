package at.draverel.toolkit.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.entity.ContentProducer;
import org.w3c.dom.Document;

/**
 * Writes a DOM document through a transformer (an identity transformer serializes it as it is, a
 * stylesheet transformer renders it), with the given stylesheet parameters, if any.
 */
public class XMLContentProducer implements ContentProducer {

	private final Document document;
	private final Transformer transformer;
	private final Map<String, ?> parameters;

	public XMLContentProducer(Document document, Transformer transformer, Map<String, ?> parameters) {
		this.document = document;
		this.transformer = transformer;
		this.parameters = parameters;
	}

	@Override
	public void writeTo(OutputStream outputStream) throws IOException {
		synchronized (transformer) {
			try {
				if (parameters != null) {
					for (Map.Entry<String, ?> parameter : parameters.entrySet()) {
						transformer.setParameter(parameter.getKey(), parameter.getValue());
					}
				}
				transformer.transform(new DOMSource(document), new StreamResult(outputStream));
			} catch (TransformerException exc) {
				throw new IOException(exc);
			}
		}
		outputStream.flush();
	}
}
