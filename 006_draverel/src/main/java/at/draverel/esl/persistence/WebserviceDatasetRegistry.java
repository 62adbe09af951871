/*
 * Reads records of the server's datasets over HTTP: registerDataset builds a PagedDataset for a
 * record class at its path, and getPagedDataset hands that dataset back by class. readArticle
 * turns each returned element into a record, using the custom field names given at registration.
 */
package at.draverel.esl.persistence;

import at.draverel.esl.persistence.dataset.PagedDataset;
import at.draverel.esl.persistence.record.ArticleRecord;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.http.HttpServiceClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The server's datasets read through its web service, at /service/dataset/&lt;record class&gt;. A
 * record is an element named after its record class; its custom fields are child elements named
 * after the fields.
 */
public class WebserviceDatasetRegistry {

    private static final String DATASET_PATH = "/service/dataset/";

    private final HttpServiceClient client;
    private final Map<Class<?>, PagedDataset<?>> datasets = new HashMap<Class<?>, PagedDataset<?>>();

    public WebserviceDatasetRegistry(HttpServiceClient client) {
        this.client = client;
    }

    /**
     * @param customFields the names of the custom fields the server keeps for the record class
     */
    public void registerDataset(Class<?> recordClass, List<String> customFields) throws InitializationException {
        // Only ArticleRecord is supported; any other class throws, so getPagedDataset returns null
        // for it.
        if (recordClass != ArticleRecord.class) {
            throw new InitializationException("No web service dataset for %s", recordClass.getSimpleName());
        }
        // The simple class name serves as both the path suffix and the element name, for example
        // /service/dataset/ArticleRecord.
        String name = recordClass.getSimpleName();
        datasets.put(recordClass, new PagedDataset<ArticleRecord>(client, DATASET_PATH + name, name,
                element -> readArticle(element, customFields)));
    }

    @SuppressWarnings("unchecked")
    public <R> PagedDataset<R> getPagedDataset(Class<R> recordClass) {
        return (PagedDataset<R>) datasets.get(recordClass);
    }

    private static ArticleRecord readArticle(Element element, List<String> customFields) {
        Set<String> gtins = new TreeSet<String>();
        // getElementsByTagName searches all descendants, so gtin elements nested at any depth
        // count; duplicates collapse in the sorted set.
        NodeList gtinElements = element.getElementsByTagName("gtin");
        for (int i = 0; i < gtinElements.getLength(); i++) {
            gtins.add(gtinElements.item(i).getTextContent().trim());
        }
        Map<String, String> fields = new HashMap<String, String>();
        // A field with no matching child element is left out of the map rather than stored as
        // null.
        for (String field : customFields) {
            String value = childText(element, field);
            if (value != null) {
                fields.put(field, value);
            }
        }
        return new ArticleRecord(childText(element, "articleNumber"), gtins, fields);
    }

    /**
     * Unlike the gtin search, this looks only at direct children, and the first match wins; it
     * returns null when there is none, so an article number can be null.
     */
    private static String childText(Element element, String name) {
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && node.getNodeName().equals(name)) {
                return node.getTextContent();
            }
        }
        return null;
    }
}
