/*
 * Turns the template node definitions into DOM documents for the help pages. The no-argument toXML
 * walks every TemplateNode constant and locates each one in the definition tree with a depth-first
 * search. It builds one document per node it finds, plus an index document listing them. Each node
 * document carries the node's attributes, examples, parent and children. The BARCODE document also
 * carries the attribute lists of every constant whose name starts with BARCODE_.
 */
package at.draverel.esl.template.help;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.Example;
import at.draverel.toolkit.definition.TemplateDefinitionTree;
import at.draverel.toolkit.definition.TemplateDefinitionTree.TemplateDefinitionNode;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.xml.XMLSerializer;
import at.draverel.toolkit.xml.XMLToolkit;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TemplateNodeXMLSerializer implements XMLSerializer<TemplateDefinitionTree> {

    private final XMLToolkit xmlToolkit;

    public TemplateNodeXMLSerializer() throws InitializationException {
        this.xmlToolkit = new XMLToolkit();
    }

    /**
     * The result is keyed by enum name, plus the extra key "index", and the TreeMap returns the
     * entries sorted by key. A node not found in the tree, for which toXML returns null, gets
     * neither a page nor an index entry.
     */
    public Map<String, Document> toXML() {
        TemplateNode[] templateNodes = TemplateNode.values();
        Map<String, Document> documents = new TreeMap<String, Document>();

        Document indexDocument = xmlToolkit.newDocument();
        Element root = indexDocument.createElement("TemplateNodes");
        // Index entries follow the enum's declaration order, not the map's sorted key order.
        for (TemplateNode templateNode : templateNodes) {
            Document document = xmlToolkit.newDocument();
            Element xml = this.toXML(document, templateNode);
            if (xml != null) {
                document.appendChild(xml);
                documents.put(templateNode.name(), document);

                Element nodeElement = indexDocument.createElement("Node");
                nodeElement.setTextContent(templateNode.name());
                nodeElement.setAttribute("key", templateNode.getKey());
                root.appendChild(nodeElement);
            }
        }

        indexDocument.appendChild(root);
        documents.put("index", indexDocument);

        return documents;
    }

    /**
     * Returns null when the node is absent from the definition tree, and the caller treats that as
     * "skip". Child elements come in the order AttributeList, Examples, Childs, then Barcodes for
     * BARCODE only.
     */
    public Element toXML(Document document, TemplateNode templateNode) {
        // Get the correct template definition node
        TemplateDefinitionNode definitionNode = getTemplateDefinitionNode(templateNode);
        if (definitionNode != null) {
            Element templateNodeElement = document.createElement("TemplateNode");
            templateNodeElement.setAttribute("name", templateNode.name());
            templateNodeElement.setAttribute("key", templateNode.getKey());

            // Serialize the attribute list
            templateNodeElement.appendChild(toXML(templateNode.getAttributeList(), document));

            templateNodeElement.setAttribute("description", templateNode.getDescription());
            templateNodeElement.setAttribute("multipleOccurrences", String.valueOf(templateNode.isMultipleOccurrences()));

            // Add the parent only if it exists
            if (definitionNode.getParent() != null) {
                templateNodeElement.setAttribute("parent", definitionNode.getParent().getTemplateNode().name());
            }

            // Serialize the examples list; may be empty
            templateNodeElement.appendChild(examplesToXML(document, templateNode.getExamples()));

            Element childsElement = document.createElement("Childs");
            // Each child is listed by name and key only; its own details are on its own page.
            for (TemplateDefinitionNode childNode : definitionNode.getChilds()) {
                Element childElement = document.createElement("Child");
                childElement.setAttribute("name", childNode.getTemplateNode().name());
                childElement.setAttribute("key", childNode.getTemplateNode().getKey());
                childsElement.appendChild(childElement);
            }

            templateNodeElement.appendChild(childsElement);

            // The barcode entries are chosen by name prefix alone, so any constant starting with
            // BARCODE_ is included whether or not it appears in the definition tree.
            if (templateNode.equals(TemplateNode.BARCODE)) {
                // Add barcode template nodes
                templateNodeElement.appendChild(barcodeInformationToXML(document));
            }

            return templateNodeElement;
        }

        return null;
    }

    /**
     * A null array yields an empty Examples element, so every page keeps the same structure.
     */
    private Element examplesToXML(Document document, Example[] examples) {
        Element examplesElement = document.createElement("Examples");
        if (examples != null) {
            for (Example example : examples) {
                Element exampleElement = document.createElement("Example");
                exampleElement.setAttribute("id", example.getId());
                exampleElement.setAttribute("title", example.getTitle());
                examplesElement.appendChild(exampleElement);
            }
        }

        return examplesElement;
    }

    private Element barcodeInformationToXML(Document document) {
        Element barcodesElement = document.createElement("Barcodes");
        for (TemplateNode barcodeNode : TemplateNode.values()) {
            if (barcodeNode.name().startsWith("BARCODE_")) {
                Element barcodeElement = document.createElement("Barcode");
                barcodeElement.setAttribute("name", barcodeNode.name());
                barcodeElement.setAttribute("key", barcodeNode.getKey());

                // Serialize the attribute list for this barcode
                barcodeElement.appendChild(toXML(barcodeNode.getAttributeList(), document));
                barcodesElement.appendChild(barcodeElement);
            }
        }

        return barcodesElement;
    }

    private TemplateDefinitionNode getTemplateDefinitionNode(TemplateNode templateNode) {
        TemplateDefinitionNode rootNode = TemplateDefinitionTree.getTree().getRoot();
        return getTemplateDefinitionNode(templateNode, rootNode);
    }

    /**
     * Runs a pre-order depth-first search and returns the first match. A FIELD child is entered
     * only when the current node is ROOT_IMAGE. So when searching for FIELD, a FIELD under any
     * other parent is skipped, and a FIELD under ROOT_IMAGE is returned, with ROOT_IMAGE as its
     * parent attribute. A node reachable only inside FIELD subtrees is found only through
     * ROOT_IMAGE's FIELD; if there is none, the result is null.
     */
    private TemplateDefinitionNode getTemplateDefinitionNode(TemplateNode templateNode, TemplateDefinitionNode currentNode) {
        if (currentNode.getTemplateNode().equals(templateNode)) {
            return currentNode;
        }

        for (TemplateDefinitionNode definitionNode : currentNode.getChilds()) {
            if (definitionNode.getTemplateNode().equals(TemplateNode.FIELD)
                    && !currentNode.getTemplateNode().equals(TemplateNode.ROOT_IMAGE)) {
                continue;
            }
            TemplateDefinitionNode templateDefinitionNode = getTemplateDefinitionNode(templateNode, definitionNode);
            if (templateDefinitionNode != null) {
                return templateDefinitionNode;
            }
        }

        return null;
    }

    /**
     * Each attribute records its key as name, its descriptions, "true" or "false" for inheritated,
     * and a lowercased default; for example, "TRUE" becomes "true". If getDefaultValue throws, the
     * trace is printed and the element is still added, but without a defaultValue.
     */
    private Element toXML(List<Attribute> attributeList, Document document) {
        Element attributeListElement = document.createElement("AttributeList");
        for (Attribute attribute : attributeList) {
            Element attributeElement = document.createElement("Attribute");
            attributeElement.setAttribute("name", attribute.getKey());
            attributeElement.setAttribute("description", attribute.getDescription().getDescription());
            attributeElement.setAttribute("possibleValues", attribute.getDescription().getPossibleValueDescription());
            attributeElement.setAttribute("inheritated", String.valueOf(attribute.isInheritate()));

            try {
                String defaultValue = attribute.getDefaultValue();
                if (defaultValue != null) {
                    defaultValue = defaultValue.toLowerCase();
                }
                attributeElement.setAttribute("defaultValue", defaultValue);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

            attributeElement.appendChild(examplesToXML(document, attribute.getExamples()));

            attributeListElement.appendChild(attributeElement);
        }

        return attributeListElement;
    }

}
