package at.draverel.esl.template.editor.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;
import javax.xml.transform.dom.DOMSource;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses and represent the XML data record used for data source mapping
 */
public class XMLRecordSource {

    private Element xmlRecordElement;

    /**
     * Maps an entry tag to its child tags and their text. updateRecordElement writes this back as
     * two levels of elements.
     */
    private Map<String, Map<String, String>> entries = new HashMap<String, Map<String, String>>();

    /**
     * Maps slash-joined paths below the record element, for example "Item/Price", to raw text
     * content. Same-named siblings share a path, so the last one parsed wins.
     */
    private Map<String, String> records = new HashMap<String, String>();

    private XMLTreeEntry rootTreeNode;

    private TemplateModel model;

    /**
     * Constructor
     * 
     * @param xmlRecordElement
     * @param model
     */
    public XMLRecordSource(Element xmlRecordElement, TemplateModel model) {

        this.xmlRecordElement = xmlRecordElement;
        this.model = model;

        // Create the root node that will be returned in
        // getRootTreeNode()
        rootTreeNode = new XMLTreeEntry(null, xmlRecordElement.getNodeName(), "", "", model);

        // Parse the complete document at start up
        parseEntries(0, "", xmlRecordElement, rootTreeNode);
    }

    /**
     * Getter for the registered keys
     * 
     * @return Sorted list of keys
     */
    public List<String> getEntryKeys() {
        ArrayList<String> entryKeyList = new ArrayList<String>();
        entryKeyList.addAll(records.keySet());
        // Returns a sorted copy, so callers cannot alter the parsed records through it.
        Collections.sort(entryKeyList);
        return entryKeyList;
    }

    /**
     * Returns the record document as a {@link DOMSource}
     * 
     * @return
     */
    public DOMSource getDOMSource() {
        // A deep clone, so whatever consumes the source cannot change the record element.
        return new DOMSource(xmlRecordElement.cloneNode(true));
    }

    /**
     * Returns the parsed entries
     * 
     * @return A map mapping parent elements to child tags being mapped as template data source
     */
    public Map<String, Map<String, String>> getEntries() {
        return entries;
    }

    private Element createElement(String name) {
        return xmlRecordElement.getOwnerDocument().createElement(name);
    }

    /**
     * Updates the record element
     */
    public void updateRecordElement() {
        Document ownerDocument = xmlRecordElement.getOwnerDocument();
        // replace the document element with a new empty record element
        ownerDocument.removeChild(ownerDocument.getDocumentElement());
        // The new root is always named "Record", whatever the original root was called.
        xmlRecordElement = ownerDocument.createElement("Record");
        NodeList childNodes = xmlRecordElement.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            xmlRecordElement.removeChild(childNodes.item(index));
        }

        // add entries to record element
        for (String entryKey : entries.keySet()) {
            Element entryElement = createElement(entryKey);
            for (String subEntryKey : entries.get(entryKey).keySet()) {
                Element subEntryElement = createElement(subEntryKey);
                subEntryElement.setTextContent(entries.get(entryKey).get(subEntryKey));
                entryElement.appendChild(subEntryElement);
            }

            xmlRecordElement.appendChild(entryElement);
        }

        // activate new record element
        ownerDocument.appendChild(xmlRecordElement);

    }

    /**
     * Parses the included {@link org.w3c.dom.Document}
     * <p/>
     * TODO Optimize this method
     */
    private void parseEntries(int depth, String parentString, Element element, XMLTreeEntry treeNode) {

        String elementString = null;
        NodeList entryNodes = element.getChildNodes();

        depth++;

        for (int index = 0; index < entryNodes.getLength(); index++) {

            if (entryNodes.item(index) instanceof Element) {

                Element childElement = (Element) entryNodes.item(index);

                // Direct children of the record element get bare names, with no leading slash.
                if (parentString.isEmpty()) {
                    elementString = childElement.getNodeName();
                }
                else {
                    elementString = parentString + "/" + childElement.getNodeName();
                }

                // copy attributes to map
                NamedNodeMap attributes = childElement.getAttributes();
                Map<String, String> attributeMap = new HashMap<String, String>();
                for (int attributeIndex = 0; attributeIndex < attributes.getLength(); attributeIndex++) {
                    Node attribute = attributes.item(attributeIndex);
                    attributeMap.put(attribute.getNodeName(), attribute.getNodeValue());
                }

                // add records entry
                records.put(elementString, childElement.getTextContent());

                // remove new lines, tabs etc.
                String textContent = StringUtils.normalizeSpace(childElement.getTextContent());

                // get count of similar elements
                int similarElementCount = countSimilarChildren(element, childElement.getNodeName());

                // new child node
                XMLTreeEntry childNode = null;

                if (similarElementCount > 1) {
                    // The position is 1-based. For example, the second of two "Item" siblings
                    // gives "Item[2]".
                    elementString = String.format("%s[%d]", elementString, getChildPosition(element, childElement));
                    childNode = new XMLTreeEntry(treeNode, childElement.getNodeName(), elementString, textContent, model);
                }
                else {
                    childNode = new XMLTreeEntry(treeNode, childElement.getNodeName(), elementString, textContent, model);
                }

                // add attribute entries
                boolean textContentEntriesAdded = false;
                for (Map.Entry<String, String> entry : attributeMap.entrySet()) {

                    // A unique element gets one node per attribute, with the path "path/@name".
                    if (similarElementCount == 1) {
                        childNode.addChild(new XMLTreeEntry(childNode, entry.getKey(), elementString + "/@" + entry.getKey(), entry.getValue(), model));
                    }
                    else {

                        // add attribute for similar element only if there is
                        // another attribute to distinguish between similar elements
                        for (Map.Entry<String, String> subEntry : attributeMap.entrySet()) {
                            // Each attribute is paired with every other attribute on the element.
                            // A lone attribute therefore adds nothing, and 3 attributes add 6
                            // nodes.
                            if (!entry.equals(subEntry)) {
                                childNode.addChild(new XMLTreeEntry(childNode, subEntry.getKey(), String.format("%s[@%s = '%s']/@%s", elementString, entry.getKey(),
                                        entry.getValue(), subEntry.getKey()), subEntry.getValue(), model));

                                // Text nodes are added once per attribute pair, so the same text
                                // can appear several times.
                                if (textContent != null && !textContent.isEmpty()) {
                                    childNode.addChild(new XMLTreeEntry(childNode, childElement.getNodeName(), String.format("%s[@%s = '%s']/%s", elementString,
                                            entry.getKey(), entry.getValue(), childElement.getNodeName()), textContent, model));
                                    textContentEntriesAdded = true;
                                }
                            }
                        }
                    }
                }

                // if element has child nodes then remove the value from Tree
                // model Item (not entries Map) since
                // it will not be mapped as data source.
                // TODO use Elements in entries constant ?
                if (childNode.getChildCount() > 0) {
                    // An element with children keeps its value out of the tree node itself; the
                    // entries map is left unchanged.
                    childNode.deleteValue();

                    // if parsing has not added any value mapping entries add mapping entry for element
                    if (!textContentEntriesAdded && (textContent != null) && !textContent.isEmpty()) {
                        // The text is kept as a separate leaf, so it can still be mapped when no
                        // attribute pair produced one.
                        childNode.addChild(new XMLTreeEntry(childNode, childElement.getNodeName(), elementString, textContent, model));
                    }
                }

                treeNode.addChild(childNode);

                // parse further recursively if this element has any children
                // that contains element child nodes
                if (childElement.hasChildNodes() && containsElement(childElement)) {
                    parseEntries(depth, elementString, childElement, childNode);
                }
            }
        }
    }

    /**
     * Returns the 1-based position of the child among the elements with the same tag name
     *
     * @param element
     * @param childElement
     * @return the position, or 1 if the child was not found
     */
    private int getChildPosition(Element element, Element childElement) {
        // Only direct children count, so the position is taken in document order among the
        // same-named siblings.
        NodeList nodeList = element.getChildNodes();
        int position = 0;
        for (int index = 0; index < nodeList.getLength(); index++) {
            Node node = nodeList.item(index);
            if (node instanceof Element && node.getNodeName().equals(childElement.getNodeName())) {
                position++;
                if (node.equals(childElement)) {
                    return position;
                }
            }
        }
        return 1;
    }

    private int countSimilarChildren(Element element, String name) {
        int count = 0;
        NodeList childNodes = element.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            if (childNodes.item(index) instanceof Element && name.equals(childNodes.item(index).getNodeName())) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param node
     * @return <code>true<code> if any child of the given node is an element, otherwise <code>false</code>
     */
    private boolean containsElement(Node node) {
        // Only direct children are checked, not deeper descendants.
        NodeList childNodes = node.getChildNodes();
        for (int index = 0; index < childNodes.getLength(); index++) {
            if (childNodes.item(index) instanceof Element) {
                return true;
            }
        }
        return false;
    }

    /**
     * Getter for root tree node of record
     * 
     * @return root node
     */
    public TreeNode getRootTreeNode() {
        return rootTreeNode;
    }

}
