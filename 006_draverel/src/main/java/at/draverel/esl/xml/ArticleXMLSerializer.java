package at.draverel.esl.xml;

import at.draverel.esl.type.Article;
import at.draverel.esl.type.Gtin;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes an article as a record for the templates: &lt;Values&gt; with &lt;ArticleNumber&gt;, one
 * &lt;Gtin&gt; per GTIN and one element per field, named after the field.
 */
public class ArticleXMLSerializer {

    public Document toXML(Article article) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException exc) {
            throw new IllegalStateException(exc);
        }
        Element root = document.createElement("Values");
        document.appendChild(root);
        append(root, "ArticleNumber", article.getArticleNumber().toString());
        for (Gtin gtin : article.getGtins()) {
            append(root, "Gtin", gtin.toString());
        }
        for (Map.Entry<String, String> field : article.getFields().entrySet()) {
            append(root, field.getKey(), field.getValue());
        }
        return document;
    }

    private static void append(Element parent, String name, String value) {
        Element element = parent.getOwnerDocument().createElement(name);
        element.setTextContent(value);
        parent.appendChild(element);
    }
}
