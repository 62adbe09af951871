/*
 * Reads a list of task UUIDs from an XML stream. It passes a new TaskIdContentHandler to the
 * SAXXMLToolkit and returns that handler's result.
 */
package at.draverel.esl.xml.sax;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.sax.SAXXMLToolkit;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

public class TaskIdSAXXMLSerializer implements XMLSerializer<UUID> {

	private final SAXXMLToolkit xmlToolkit;

	public TaskIdSAXXMLSerializer() throws InitializationException {
		this.xmlToolkit = new SAXXMLToolkit();
	}

	public List<UUID> parseXML(InputStream inputStream) throws SerializeException {
		// A new handler is used for each parse, so results from earlier calls are not mixed in.
		TaskIdContentHandler contentHandler = new TaskIdContentHandler();
		this.xmlToolkit.parseXML(inputStream, contentHandler);
		return contentHandler.getResult();
	}
}
