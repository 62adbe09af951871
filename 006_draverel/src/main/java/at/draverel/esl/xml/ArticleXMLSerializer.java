/*
 * Builds a DOM document for one article under a Values root, with its children in a fixed order:
 * the article number first, then each GTIN in the article's iteration order, then each field in
 * the field map's iteration order. Every child is added through append, which creates the element
 * in the root's own document.
 */
package at.draverel.esl.xml;

import at.draverel.esl.type.Article;
import at.draverel.esl.type.Gtin;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an article as a record for the templates: &lt;Values&gt; with &lt;ArticleNumber&gt;, one
 * &lt;Gtin&gt; per GTIN and one element per field, named after the field.
 */
public class ArticleXMLSerializer {

    private final XMLToolkit xmlToolkit;

    public ArticleXMLSerializer() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }

    public Document toXML(Article article) {
        Document document = xmlToolkit.newDocument();
        Element root = document.createElement("Values");
        document.appendChild(root);
        append(root, "ArticleNumber", article.getArticleNumber().toString());
        for (Gtin gtin : article.getGtins()) {
            append(root, "Gtin", gtin.toString());
        }
        // Field keys become element names, so a key that is not a legal XML name makes
        // createElement throw a DOMException.
        for (Map.Entry<String, String> field : article.getFields().entrySet()) {
            append(root, field.getKey(), field.getValue());
        }
        return document;
    }

    /**
     * Takes the document from the parent, so callers need not pass it along; the value is set as
     * text content, not parsed as markup.
     */
    private static void append(Element parent, String name, String value) {
        Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(value);
        parent.appendChild(element);
    }
}
