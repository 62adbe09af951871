package at.draverel.toolkit.xml.sax;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Base of the content handlers that build one result object from a document. Character data is
 * ignored unless a handler overrides characters.
 */
public abstract class AbstractSAXContentHandler<T> implements ContentHandler {

	protected T result;

	public T getResult() {
		return result;
	}

	/**
	 * Called at the start of every document, before any element.
	 */
	public abstract void onStartDocument();

	@Override
	public void startDocument() throws SAXException {
		result = null;
		onStartDocument();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// character data is not used by default
	}
}
