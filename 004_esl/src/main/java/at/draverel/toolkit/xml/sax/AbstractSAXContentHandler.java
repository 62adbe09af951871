package at.draverel.toolkit.xml.sax;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the content handlers that build one result object from a document; the SAX events a
 * handler does not override are ignored.
 */
public abstract class AbstractSAXContentHandler<T> extends DefaultHandler {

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
}
