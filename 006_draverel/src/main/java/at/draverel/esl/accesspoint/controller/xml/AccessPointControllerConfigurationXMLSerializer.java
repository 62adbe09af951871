/*
 * Reads and writes the controller's list of access point entries as DOM. parseConfigurations turns
 * a stream into AccessPointControllerConfiguration objects, and toXML builds the matching document
 * from such a collection. Both use the same root and element names and the id, address and port
 * attributes, so a document written here can be parsed back. One XMLToolkit, created in the
 * constructor, supplies both the parsed root and the new documents.
 */
package at.draverel.esl.accesspoint.controller.xml;

import at.draverel.esl.accesspoint.controller.AccessPointControllerConfiguration;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.xml.SerializeException;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The controller's configuration file:
 * {@code <access-point-controller><access-point id="1" address="10.0.0.5" port="7353"/>...</access-point-controller>}.
 */
public class AccessPointControllerConfigurationXMLSerializer implements XMLSerializer<Collection<AccessPointControllerConfiguration>> {

    private static final String ROOT = "access-point-controller";
    private static final String ACCESS_POINT = "access-point";

    private final XMLToolkit xmlToolkit;

    public AccessPointControllerConfigurationXMLSerializer() throws InitializationException {
        xmlToolkit = new XMLToolkit();
    }

    /**
     * Fails on a wrong root name before any entry is read. A root without entries gives an empty
     * list, and entries come back in document order.
     */
    public Collection<AccessPointControllerConfiguration> parseConfigurations(InputStream inputStream) throws SerializeException {
        Element root = xmlToolkit.getDocumentRootFromInputStream(inputStream);
        if (!ROOT.equals(root.getTagName())) {
            throw new SerializeException("Not an access point controller configuration (root element %s)", root.getTagName());
        }
        List<AccessPointControllerConfiguration> configurations = new ArrayList<>();
        NodeList children = root.getChildNodes();
        for (int index = 0; index < children.getLength(); index++) {
            Node child = children.item(index);
            // Only direct children of the root are looked at. Text, comments and other elements
            // are skipped, so nested or misspelled access-point elements are ignored without an
            // error.
            if (child instanceof Element && ACCESS_POINT.equals(((Element) child).getTagName())) {
                Element element = (Element) child;
                // The address is trimmed but not checked; id and port go through toInt, so one bad
                // entry fails the whole parse.
                configurations.add(new AccessPointControllerConfiguration(toInt(element, "id"), element.getAttribute("address").trim(), toInt(element, "port")));
            }
        }
        return configurations;
    }

    /**
     * Trims before parsing, so " 7353 " becomes 7353. An absent or non-numeric value throws
     * SerializeException quoting the raw attribute.
     */
    private static int toInt(Element element, String attribute) throws SerializeException {
        try {
            return Integer.parseInt(element.getAttribute(attribute).trim());
        } catch (NumberFormatException exc) {
            throw new SerializeException("Invalid %s '%s' of an access point", attribute, element.getAttribute(attribute));
        }
    }

    /**
     * Writes entries in the collection's iteration order; an empty collection gives a bare root
     * element.
     */
    @Override
    public Document toXML(Collection<AccessPointControllerConfiguration> configurations) {
        Document document = xmlToolkit.newDocument();
        Element root = document.createElement(ROOT);
        document.appendChild(root);
        for (AccessPointControllerConfiguration configuration : configurations) {
            Element element = document.createElement(ACCESS_POINT);
            element.setAttribute("id", String.valueOf(configuration.getAccessPointId()));
            element.setAttribute("address", configuration.getAddress());
            element.setAttribute("port", String.valueOf(configuration.getPort()));
            root.appendChild(element);
        }
        return document;
    }
}
