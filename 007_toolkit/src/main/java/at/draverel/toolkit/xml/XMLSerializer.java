package at.draverel.toolkit.xml;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Marks a class that converts objects of type T to and from XML. The serializers differ in what they
 * read and write, so the two common forms are default methods that a serializer overrides where it has them.
 */
public interface XMLSerializer<T> {

	default Element toXML(Document document, T object) throws SerializeException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not write elements");
	}

	default Document toXML(T object) throws SerializeException {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " does not write documents");
	}
}
