/*
 * Turns a record into a drawable ImageTemplate in two steps. transformTemplate runs the XSL
 * template on the record DOM, and parseImage walks the resulting document against the
 * TemplateDefinitionTree catalog. Each top-level child of the image gets a running field id. Every
 * element and allowed text below it becomes a TemplateTreeNode whose options come from its
 * attributes or its parent, and each field element also becomes a Field with its position.
 * Transformation errors, elements not allowed in their place and bad attribute values are all
 * raised as ImageRenderingException.
 */
package at.draverel.esl.template;

import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.barcode.BarcodeFactory;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateDefinitionTree;
import at.draverel.toolkit.definition.TemplateDefinitionTree.TemplateDefinitionNode;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Runs a template on a record, which gives an image document, and parses that document into an
 * ImageTemplate by the element catalog of TemplateDefinitionTree.
 */
public class ImageXMLSerializer {

	public DOMSource transformTemplate(Source xsl, DOMSource recordSource) throws ImageRenderingException {
		try {
			DOMResult result = new DOMResult();
			// A new factory and transformer are built per call; the DOMResult keeps the generated
			// document in memory.
			TransformerFactory.newInstance().newTransformer(xsl).transform(recordSource, result);
			return new DOMSource(result.getNode());
		} catch (TransformerException exc) {
			throw new ImageRenderingException("The template could not be applied to the record: " + exc.getMessageAndLocation(), exc);
		}
	}

	public ImageTemplate parseImage(File workingDirectory, DOMSource imageSource) throws ImageRenderingException {
		Node node = imageSource.getNode();
		// The result node may be a Document or an Element, so both are accepted.
		Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
		TemplateDefinitionNode definition = TemplateDefinitionTree.getTree().getRoot();
		if (root == null || !root.getNodeName().equals(definition.getTemplateNode().getKey())) {
			throw new ImageRenderingException(String.format("The template gives <%s> instead of an <image>", root == null ? "" : root.getNodeName()));
		}
		List<Field> fields = new ArrayList<Field>();
		try {
			TemplateTreeNode rootNode = createNode(root, definition.getTemplateNode(), null, -1);
			// Counts every top-level element and allowed text, so shapes get ids too. Skipped
			// white space and comments do not advance it.
			int fieldId = 0;
			int nextY = 0;
			for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
				TemplateDefinitionNode childDefinition = getDefinition(definition, child, fieldId);
				if (childDefinition == null) {
					continue;
				}
				TemplateTreeNode childNode = parse(child, childDefinition, rootNode, fieldId);
				if (childDefinition.getTemplateNode() == TemplateNode.FIELD) {
					Element element = (Element) child;
					// A field without y goes to nextY. For example, a field at y 10 whose bounds
					// are 30 high puts the next y-less field at 40. Only fields move nextY; shapes
					// do not.
					int posY = element.hasAttribute(Attribute.Y.getKey()) ? childNode.<Integer> getValue(Attribute.Y) : nextY;
					Field field = new Field(childNode, childNode.<Integer> getValue(Attribute.X), posY, required(childNode, Attribute.WIDTH),
							required(childNode, Attribute.HEIGHT), childNode.<Integer> getValue(Attribute.ROTATION));
					fields.add(field);
					nextY = field.getPosY() + field.getBounds().height;
				}
				fieldId++;
			}
			return new ImageTemplate(new TemplateTree(rootNode), fields, workingDirectory);
		} catch (OptionException exc) {
			throw new ImageRenderingException(exc.getMessage(), exc);
		}
	}

	private int required(TemplateTreeNode node, Attribute attribute) throws OptionException {
		Integer value = node.getValue(attribute);
		// Catches a width or height that is missing or not above zero.
		if (value == null || value <= 0) {
			throw new OptionException(node.getFieldId(), String.format("<%s> of element %d needs a positive %s",
					node.getTemplateNode().getKey(), node.getFieldId(), attribute.getKey()), null);
		}
		return value;
	}

	/**
	 * The definition of a child node, null for white space and comments that are left out.
	 */
	private TemplateDefinitionNode getDefinition(TemplateDefinitionNode parent, Node child, int fieldId) throws OptionException {
		String key;
		if (child.getNodeType() == Node.ELEMENT_NODE) {
			key = child.getNodeName();
		} else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
			key = TemplateNode.PLAIN_TEXT.getKey();
			// White space where text is not allowed is dropped; non-blank text there leads to the
			// exception below.
			if (parent.getChild(key) == null && child.getNodeValue().trim().isEmpty()) {
				return null;
			}
		} else {
			// Comments, processing instructions and other node types are left out.
			return null;
		}
		TemplateDefinitionNode definition = parent.getChild(key);
		if (definition == null) {
			throw new OptionException(fieldId, String.format("%s is not allowed inside <%s>",
					key.equals(TemplateNode.PLAIN_TEXT.getKey()) ? "Text '" + child.getNodeValue().trim() + "'" : "<" + key + ">",
					parent.getTemplateNode().getKey()), null);
		}
		return definition;
	}

	private TemplateTreeNode parse(Node node, TemplateDefinitionNode definition, TemplateTreeNode parent, int fieldId) throws OptionException {
		TemplateTreeNode treeNode = createNode(node, definition.getTemplateNode(), parent, fieldId);
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			TemplateDefinitionNode childDefinition = getDefinition(definition, child, fieldId);
			if (childDefinition != null) {
				parse(child, childDefinition, treeNode, fieldId);
			}
		}
		return treeNode;
	}

	/**
	 * Creates the node with one option per attribute of its template node (for a barcode also the
	 * ones of its type). An attribute the element does not give is inherited where it may be.
	 */
	private TemplateTreeNode createNode(Node node, TemplateNode templateNode, TemplateTreeNode parent, int fieldId) throws OptionException {
		TemplateTreeNode treeNode = new TemplateTreeNode(node, templateNode, parent, fieldId);
		List<Attribute> attributes = new ArrayList<Attribute>(templateNode.getAttributeList());
		if (templateNode == TemplateNode.BARCODE) {
			// The type comes from the attribute or its default. getBarcode checks that it exists,
			// and the attributes of each BARCODE_ template node whose key equals the type are
			// added.
			String type = ((Element) node).hasAttribute(Attribute.BARCODE_TYPE.getKey()) ? ((Element) node).getAttribute(Attribute.BARCODE_TYPE.getKey())
					: Attribute.BARCODE_TYPE.getDefaultValue();
			try {
				new BarcodeFactory().getBarcode(type);
			} catch (BarcodeException exc) {
				throw new OptionException(fieldId, exc.getMessage(), exc);
			}
			for (TemplateNode barcodeNode : TemplateNode.values()) {
				if (barcodeNode.name().startsWith("BARCODE_") && barcodeNode.getKey().equals(type)) {
					attributes.addAll(barcodeNode.getAttributeList());
				}
			}
		}
		for (Attribute attribute : attributes) {
			Option<?> option = attribute.createOption();
			Element element = (Element) node;
			try {
				if (element.hasAttribute(attribute.getKey())) {
					option.setValueFromString(element.getAttribute(attribute.getKey()));
				} else if (attribute.isInheritate() && parent != null) {
					// The parent's value, found up its ancestors or by default, is turned back
					// into a string and parsed like an attribute value.
					option.setValueFromString(toString(option, parent.getValue(attribute)));
				}
			} catch (OptionException exc) {
				throw new OptionException(fieldId, String.format("<%s> of element %d: %s", templateNode.getKey(), fieldId, exc.getMessage()), exc);
			}
			// Every attribute gets an option here, even one holding only its default, so getValue
			// on this node finds it and does not look further up.
			treeNode.getOptions().put(option.getKey(), option);
		}
		return treeNode;
	}

	@SuppressWarnings("unchecked")
	private static <T> String toString(Option<T> option, Object value) {
		// The unchecked cast relies on the parent's value having the option's value type.
		return option.getStringConverter().convert((T) value);
	}
}
