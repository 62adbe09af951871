package at.draverel.esl.xml;

import at.draverel.esl.core.ServiceStatus;

import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a service status as &lt;service-status&gt; with one &lt;property name=".."&gt; per property and
 * a &lt;problem&gt; per problem.
 */
public class ServiceStatusXMLSerializer {

    public Document toXML(ServiceStatus serviceStatus) {
        Document document;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException exc) {
            throw new IllegalStateException(exc);
        }
        Element root = document.createElement("service-status");
        document.appendChild(root);
        for (Map.Entry<String, String> property : serviceStatus.getProperties().entrySet()) {
            Element element = document.createElement("property");
            element.setAttribute("name", property.getKey());
            element.setTextContent(property.getValue());
            root.appendChild(element);
        }
        for (String problem : serviceStatus.getProblems()) {
            Element element = document.createElement("problem");
            element.setTextContent(problem);
            root.appendChild(element);
        }
        return document;
    }
}
