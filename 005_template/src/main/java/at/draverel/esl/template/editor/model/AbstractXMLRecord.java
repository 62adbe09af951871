/*
 * Keeps an XML record both as text and as a parsed DOM element, together with an id and a modified
 * flag. updateContentString replaces the text and marks the DOM as stale, and getDocument reparses
 * it lazily before returning a deep copy. Saving writes the text as UTF-8 and clears the modified
 * flag. Equality compares id and text, while the hash uses the id alone.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.toolkit.http.XMLContentProducerFactory;
import at.draverel.toolkit.xml.SerializeException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public abstract class AbstractXMLRecord implements XMLRecordInterface {

	private final String id;
	private boolean modified;
	private Element xmlRecordElement;
	private String contentString;
	/**
	 * Starts true because both constructors set the text and the element from the same document.
	 */
	private boolean entriesUpdated = true;

	public AbstractXMLRecord(final String id, final Document document, final boolean initialModifiedState) throws SerializeException, IOException {
		xmlRecordElement = document.getDocumentElement();
		// Serializes the document to get the text; the caller supplies the id.
		contentString = XMLContentProducerFactory.newInstance().toString(document);
		modified = initialModifiedState;
		this.id = id;
	}

	/**
	 * The text is taken as given, without checking it against the document, and the id is a random
	 * UUID.
	 */
	public AbstractXMLRecord(final Document document, final String contentString, final boolean initialModifiedState) {
		this.contentString = contentString;
		this.id = UUID.randomUUID().toString();
		modified = initialModifiedState;
		xmlRecordElement = document.getDocumentElement();
	}

	@Override
	public Document getDocument() {
		if (!entriesUpdated) {
			updateEntriesFromString();
		}
		// A deep clone, so changes by the caller do not reach the record's own DOM; null if there
		// is no element.
		return xmlRecordElement != null ? (Document)xmlRecordElement.getOwnerDocument().cloneNode(true) : null;
	}

	private void updateEntriesFromString() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// The text is parsed as UTF-8 bytes, the same encoding saveRecord writes.
			xmlRecordElement = builder.parse(new InputSource(new ByteArrayInputStream(contentString.getBytes("UTF-8")))).getDocumentElement();
			// If parsing fails, the old element is kept and the flag stays false, so the next
			// getDocument tries again.
			entriesUpdated = true;
		}
		catch (Exception exc) {}
	}

	@Override
	public Element getRecordElement() {
		// Not refreshed here: after updateContentString this stays the old element until
		// getDocument reparses.
		return xmlRecordElement;
	}

	@Override
	public String getContentString() {
		return contentString;
	}

	@Override
	public void updateContentString(final String newContent) {
		// Identical text is a no-op and leaves the modified flag alone.
		if (!contentString.equals(newContent)) {
			contentString = newContent;
			entriesUpdated = false;
			modified = true;
		}
	}

	@Override
	public boolean isModified() {
		return modified;
	}

	protected void setModified(final boolean modified) {
		this.modified = modified;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return String.format("[XMLRecord]: %s", id);
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) return false;
		if (obj == this) return true;
		if (obj.getClass() != getClass()) {
			return false;
		}
		AbstractXMLRecord otherRecord = (AbstractXMLRecord)obj;
		// Two records with the same id but different text are unequal, yet they still share a hash
		// code.
		return new EqualsBuilder().append(id, otherRecord.id).append(contentString, otherRecord.getContentString()).isEquals();
	}

	@Override
	public int hashCode() {
		// Only the id is hashed, so the hash stays the same when the content changes.
		return new HashCodeBuilder(13, 37).append(id).toHashCode();
	}

	@Override
	public void saveRecord(final String fileName) throws FileNotFoundException, IOException {
		try (FileOutputStream outputStream = new FileOutputStream(new File(fileName))) {
			// The content is written as UTF-8.
			IOUtils.write(contentString, outputStream, "UTF-8");
		}
		// Reached only if the write succeeded; an exception leaves the record marked as modified.
		modified = false;
	}

	@Override
	public String getDisplayName() {
		String name = getId();
		// For example, id "abc" while modified gives "abc*".
		name += isModified() ? "*" : "";
		return name;
	}

}
