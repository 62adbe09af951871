/*
 * Turns a SAX event stream into a list of UUIDs, one per task-id element, in document order.
 * onStartDocument gives each parse a fresh list; startElement opens a task-id and empties the
 * shared text buffer, characters appends only while inTaskId is set, and endElement parses the
 * trimmed text. Elements are matched by local name, which a SAX parser fills in only when it is
 * namespace-aware.
 */
package at.draverel.esl.xml.sax;

import at.draverel.toolkit.xml.sax.AbstractSAXContentHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Collects the task ids of a document such as
 * {@code <task-ids><task-id>0f8fad5b-d9cb-469f-a165-70867728950e</task-id></task-ids>}, in document
 * order. A text that is no UUID fails the parse.
 */
public class TaskIdContentHandler extends AbstractSAXContentHandler<List<UUID>> {

	/**
	 * Reused for every task-id; SAX may split one element's text over several characters calls, so
	 * the pieces are collected here and read at the end tag.
	 */
	private final StringBuilder text = new StringBuilder();
	private boolean inTaskId;

	@Override
	public void onStartDocument() {
		this.result = new ArrayList<>();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (localName.equals("task-id")) {
			this.inTaskId = true;
			// Emptying the buffer here keeps one id's text from running into the next.
			this.text.setLength(0);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text outside task-id, such as whitespace between elements, is dropped.
		if (this.inTaskId) {
			this.text.append(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (localName.equals("task-id")) {
			this.inTaskId = false;
			try {
				// Trimming removes indentation around the id; a text UUID.fromString rejects
				// becomes a SAXException, which stops the parse.
				this.result.add(UUID.fromString(this.text.toString().trim()));
			} catch (IllegalArgumentException exc) {
				throw new SAXException("Invalid task id " + this.text.toString().trim());
			}
		}
	}
}
