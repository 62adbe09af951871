/*
 * Parses a roaming-table XML stream into a RoamingTable. Each call runs a new
 * RoamingTableContentHandler through the shared SAXXMLToolkit and returns the handler's result.
 */
package at.draverel.esl.xml.sax;

import at.draverel.esl.core.labeltype.LabelTypeMapping;
import at.draverel.esl.wireless.RoamingAssignment;
import at.draverel.esl.wireless.RoamingTable;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.sax.SAXXMLToolkit;

import java.io.InputStream;

public class RoamingTableSAXXMLSerializer implements XMLSerializer<RoamingAssignment> {

	private final SAXXMLToolkit xmlToolkit;

	public RoamingTableSAXXMLSerializer() throws InitializationException {
		this.xmlToolkit = new SAXXMLToolkit();
	}

	public RoamingTable parseXML(InputStream xmlInputStream, LabelTypeMapping labelTypeMapping)
			throws SerializeException {
		try {
			// A fresh handler is needed for each call because the handler holds the parse state.
			RoamingTableContentHandler contentHandler = new RoamingTableContentHandler(labelTypeMapping);
			this.xmlToolkit.parseXML(xmlInputStream, contentHandler);
			return contentHandler.getResult();
		} catch (RuntimeException exc) {
			throw new SerializeException(exc);
		}
	}
}
