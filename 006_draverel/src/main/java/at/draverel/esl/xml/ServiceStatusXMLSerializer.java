/*
 * Builds a DOM document from a service status. Under the service-status root, all property
 * elements come first in the property map's iteration order, then all problem elements in the
 * order the problems iterate. Each call makes a new document through the XMLToolkit held by this
 * instance.
 */
package at.draverel.esl.xml;

import at.draverel.esl.core.ServiceStatus;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.XMLToolkit;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a service status as &lt;service-status&gt; with one &lt;property name=".."&gt; per property and
 * a &lt;problem&gt; per problem.
 */
public class ServiceStatusXMLSerializer {

    private final XMLToolkit xmlToolkit;

    public ServiceStatusXMLSerializer() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }

    public Document toXML(ServiceStatus serviceStatus) {
        Document document = xmlToolkit.newDocument();
        Element root = document.createElement("service-status");
        document.appendChild(root);
        for (Map.Entry<String, String> property : serviceStatus.getProperties().entrySet()) {
            Element element = document.createElement("property");
            // The key goes into an attribute rather than the element name, so property names need
            // not be legal XML names.
            element.setAttribute("name", property.getKey());
            element.setTextContent(property.getValue());
            root.appendChild(element);
        }
        // With no properties and no problems, the root is written as an empty element.
        for (String problem : serviceStatus.getProblems()) {
            Element element = document.createElement("problem");
            element.setTextContent(problem);
            root.appendChild(element);
        }
        return document;
    }
}
