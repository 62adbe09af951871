/*
 * Wraps an XSL stylesheet element and the first "image" element inside it as an editable design
 * template. On construction it registers one option per root-image attribute. It then runs the XSL
 * against the model's record source and walks the rendered template tree and the XSL DOM side by
 * side, creating a wrapper keyed by an integer id for each top-level field, rect, line and
 * ellipse. The add methods without an id build a new DOM element appended to the image element and
 * register it under the next id. The add methods with an id wrap an element the caller supplies.
 * Removal, bounds changes and option edits go through the wrappers and record their changes in a
 * Changeset.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.ImageRenderingException;
import at.draverel.esl.template.ImageTemplate;
import at.draverel.esl.template.ImageXMLSerializer;
import at.draverel.esl.template.TemplateTree;
import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.TemplateAttributeParameter;
import at.draverel.esl.template.editor.common.TemplateCompletionProvider;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.image.ImageSerializer;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.Option;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;
import at.draverel.toolkit.tree.TreeNode;
import at.draverel.toolkit.xml.SerializeException;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;

import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.MarkupTagCompletion;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds two counters that are shared by parsing and by every add method: ids for all wrapped
 * elements, and separate field numbers for field wrappers only.
 */
public class XSLTemplate {
	
	static ESLLogger logger = ESLLogger.getLogger(XSLTemplate.class);

	/**
	 * Key of the option tree node that holds the root-image options; the second constant is the
	 * label shown for that node.
	 */
	public static final String OPTION_CONTAINER_NAME = "templateOptions";
	public static final String OPTION_CONTAINER_PRINT_NAME = "Template Options";

	protected static final int DEFAULT_WIDTH = 264;
	protected static final int DEFAULT_HEIGHT = 176;
	protected static final int DEFAULT_ROTATION = 0;

	/**
	 * Root XSL element; getRoot returns it as is, and getDOMSource deep-clones its whole owner
	 * document.
	 */
	private Element xslTemplateElement;
	/**
	 * First "image" descendant of the stylesheet. New elements are appended here,
	 * getWidth/getHeight read its attributes, and every root option is built with it. DOM item(0)
	 * returns null when no such element exists.
	 */
	private Element templateElement;
	private DesignTemplateModel templateModel;

	/**
	 * Next id handed out by the parameterless add methods and by parsing. It only ever increases,
	 * so ids freed by removeField are not given out again by those methods.
	 */
	private int elementIDCounter = 0;
	/**
	 * Counts field wrappers only and becomes each field's field number, which
	 * setRelativePostitionsFromTemplate uses as an index into the rendered template's field list.
	 * For top-level rect, field, line, field the ids are 0 to 3 and the field numbers are 0 and 1.
	 */
	private int fieldNumberCounter = 0;
	/**
	 * Wrappers by id. A LinkedHashMap keeps insertion order for iteration, while update sorts the
	 * ids itself.
	 */
	private Map<Integer, XSLTemplateElement> fields = new LinkedHashMap<Integer, XSLTemplateElement>();

	/**
	 * Used only to look up tooltip descriptions for the root-image attributes.
	 */
	private TemplateCompletionProvider completionProvider = new TemplateCompletionProvider();
	private OptionTreeNode optionTreeNode;

	/**
	 * The image element must be found before initOptions, because every option is built around it.
	 * Parsing then needs the options and element in place. The XSL file's parent directory becomes
	 * the working directory for parsing.
	 */
	protected XSLTemplate(Element xslTemplateElement, DesignTemplateModel templateModel) throws SerializeException, OptionException, BarcodeException, TreeException, ImageRenderingException {
		this.xslTemplateElement = xslTemplateElement;
		this.templateModel = templateModel;
		this.templateElement = (Element) xslTemplateElement.getElementsByTagName("image").item(0);

		// Initialize template options
		this.initOptions();

		// Checked exceptions that this constructor does not declare are rewrapped as
		// SerializeException or OptionException.
		try {
			// Parse fields
			this.parseFields(new File(templateModel.getXSLFileName()).getParentFile());
		}
		catch (InitializationException exc) {
			throw new SerializeException(exc);
		}
		catch (ConversionException exc) {
			throw new OptionException(exc);
		}
	}

	/**
	 * Integer.valueOf throws NumberFormatException when the image's width attribute is missing or
	 * not numeric; the same holds for height below.
	 */
	private int getWidth() {
		return Integer.valueOf(templateElement.getAttribute("width"));
	}

	private int getHeight() {
		return Integer.valueOf(templateElement.getAttribute("height"));
	}

	/**
	 * Does not clip. A field that is not entirely inside the image is replaced by the whole image
	 * area. With a 264x176 image, bounds (200,100,100,50) reach x=300, so the result is
	 * (0,0,264,176).
	 */
	private Rectangle checkFieldBounds(Rectangle fieldBounds) {
		int imageWidth = getWidth();
		int imageHeight = getHeight();

		Rectangle imageBounds = new Rectangle(0, 0, imageWidth, imageHeight);

		if (!imageBounds.contains(fieldBounds)) {
			return imageBounds;
		}

		return fieldBounds;
	}

	/**
	 * Recursively pairs each rendered template node with its XSL element and links the new wrapper
	 * under its parent. Only nodes whose template parent is the root image, meaning the top-level
	 * elements, are collected into xslTreeNodes.
	 */
	private void parseTemplateTree(List<XSLTemplateTreeNode> xslTreeNodes, XSLTemplateTreeNode xslTemplateTreeNode, TemplateTreeNode templateTreeNode, Element xslElement) throws OptionException, ConversionException, TreeException {
		XSLTemplateTreeNode currentNode = new XSLTemplateTreeNode(xslTemplateTreeNode, xslElement, templateTreeNode);

		// The null test comes first, so the root call (parent wrapper null) never evaluates
		// templateTreeNode.getParent().
		if ((xslTemplateTreeNode != null) && (templateTreeNode.getParent().getTemplateNode().getKey().equals(TemplateNode.ROOT_IMAGE.getKey()))) {
			xslTreeNodes.add(currentNode);
		}

		if (xslTemplateTreeNode != null) {
			xslTemplateTreeNode.addChild(currentNode);
		}

		// The search for each template child resumes just past the previous match, so same-named
		// siblings pair in order. With XSL children [field, if, field], the first field matches
		// index 0 and the second scan starts at 1 and matches index 2. A child with no same-named
		// XSL node left is skipped and childIndex stays put.
		int childIndex = 0;

		for (TemplateTreeNode childNode : templateTreeNode.getChilds()) {
			NodeList xslChildNodes = xslElement.getChildNodes();

			for (int index = childIndex; index < xslChildNodes.getLength(); index++) {
				Node node = xslChildNodes.item(index);

				// Matching is by node name only. Plain-text template nodes are never paired, so
				// only element nodes reach the Element cast.
				if ((node.getNodeName().equals(childNode.getNode().getNodeName()) && !childNode.getTemplateNode().equals(TemplateNode.PLAIN_TEXT))) {
					childIndex = index + 1;

					this.parseTemplateTree(xslTreeNodes, currentNode, childNode, (Element) node);
					break;
				}
			}
		}
	}

	/**
	 * Copies rendered values into the wrappers by position: the k-th supported top-level node goes
	 * to the k-th smallest id. With ids {0,2,3} after removing 1, the nodes go to ids 0, 2 and 3.
	 * More supported nodes than ids makes the array index overflow.
	 */
	public void update(TemplateTree templateTree) throws TreeException, OptionException {
		int elementIndex = 0;
		Integer[] fieldArray = this.getFieldIds().toArray(new Integer[this.getFieldIds().size()]);
		Arrays.sort(fieldArray);

		for (TemplateTreeNode templateTreeNode : templateTree.getRoot().getChilds()) {
			if (this.isSupportedTemplateTreeNode(templateTreeNode)) {
				elementIndex = this.update(templateTreeNode, elementIndex, fieldArray);
			}
		}
	}

	/**
	 * These four kinds are the only top-level elements that parsing wraps, so update skips every
	 * other kind to stay aligned with the ids.
	 */
	private boolean isSupportedTemplateTreeNode(TemplateTreeNode templateTreeNode) {
		return templateTreeNode.getTemplateNode().getKey().equals(TemplateNode.FIELD.getKey()) ||
				templateTreeNode.getTemplateNode().getKey().equals(TemplateNode.LINE.getKey()) ||
				templateTreeNode.getTemplateNode().getKey().equals(TemplateNode.RECT.getKey()) ||
				templateTreeNode.getTemplateNode().getKey().equals(TemplateNode.ELLIPSE.getKey());
	}

	/**
	 * Updates the wrapper at the given position in the sorted id array and returns the next
	 * position, which the caller threads through the loop.
	 */
	private int update(TemplateTreeNode templateTreeNode, int elementIndex, Integer[] fieldArray) throws TreeException, OptionException {
		// -- Update the current node
		this.getField(fieldArray[elementIndex]).updateTemplateTreeNode(templateTreeNode);

		// -- Child nodes are not updated yet
		for (TemplateTreeNode childNode : templateTreeNode.getChilds()) {
			if (this.isSupportedTemplateTreeNode(childNode)) {
			}
		}

		elementIndex++;
		return elementIndex;
	}

	/**
	 * The XSL is first run against the record source and the resulting image is parsed. The XSL
	 * file's directory is used as the working directory. Only top-level field, rect, line and
	 * ellipse elements get wrappers, with consecutive ids in document order.
	 */
	private void parseFields(File workingDirectory) throws OptionException, BarcodeException, TreeException, InitializationException, SerializeException, ConversionException, ImageRenderingException {
		// The transform yields the concrete image XML for the current record, and parsing it gives
		// the rendered tree that parseTemplateTree pairs against the unrendered XSL.
		ImageXMLSerializer templateXMLSerializer = new ImageXMLSerializer();
		DOMSource imageSource = templateXMLSerializer.transformTemplate(templateModel.getXSLDOMSource(), templateModel.getRecordSource());

		ImageTemplate imageTemplate = templateXMLSerializer.parseImage(workingDirectory, imageSource);
		TemplateTreeNode root = imageTemplate.getTemplateTree().getRoot();

		List<XSLTemplateTreeNode> xslTreeNodes = new ArrayList<XSLTemplateTreeNode>();
		// Starts the recursion with no parent wrapper, pairing the rendered root with the XSL
		// image element.
		this.parseTemplateTree(xslTreeNodes, null, root, this.templateElement);

		// Each of the four kinds uses one id in document order. Only fields also advance
		// fieldNumberCounter. Any other top-level kind gets no wrapper and no id.
		for (XSLTemplateTreeNode xslTreeNode : xslTreeNodes) {
			// -- Check if we have a field
			if (xslTreeNode.getTemplateTreeNode().getTemplateNode().getKey().equals(TemplateNode.FIELD.getKey())) {
				// XSLField takes the element first and receives the current field number. Rect,
				// line and ellipse wrappers also get the rendered template node.
				XSLField xslField = new XSLField(xslTreeNode.getNodeElement(), this.elementIDCounter, templateModel, this.fieldNumberCounter);

				this.fields.put(new Integer(this.elementIDCounter), xslField);
				this.elementIDCounter++;
				this.fieldNumberCounter++;
			}
			else if (xslTreeNode.getTemplateTreeNode().getTemplateNode().getKey().equals(TemplateNode.RECT.getKey())) {
				XSLRect xslRect = new XSLRect(this.elementIDCounter, xslTreeNode.getNodeElement(), xslTreeNode.getTemplateTreeNode(), templateModel);

				this.fields.put(new Integer(this.elementIDCounter), xslRect);
				this.elementIDCounter++;
			}
			else if (xslTreeNode.getTemplateTreeNode().getTemplateNode().getKey().equals(TemplateNode.LINE.getKey())) {
				XSLLine xslLine = new XSLLine(this.elementIDCounter, xslTreeNode.getNodeElement(), xslTreeNode.getTemplateTreeNode(), templateModel);

				fields.put(new Integer(this.elementIDCounter), xslLine);
				this.elementIDCounter++;
			}
			else if (xslTreeNode.getTemplateTreeNode().getTemplateNode().getKey().equals(TemplateNode.ELLIPSE.getKey())) {
				fields.put(new Integer(this.elementIDCounter), new XSLEllipse(this.elementIDCounter, xslTreeNode.getNodeElement(), xslTreeNode.getTemplateTreeNode(), templateModel));
				this.elementIDCounter++;
			}
		}
	}

	/**
	 * Builds a fresh option tree with one child per root-image attribute. Any failure while
	 * creating or registering an option is rewrapped as OptionException, which stops construction.
	 */
	private void initOptions() throws OptionException {
		this.optionTreeNode = new OptionTreeNode(OPTION_CONTAINER_NAME, null, OPTION_CONTAINER_PRINT_NAME);

		for (Attribute attribute : TemplateNode.ROOT_IMAGE.getAttributeList()) {
			try {
				this.registerOption(attribute.createOption());
			}
			catch (Exception exc) {
				throw new OptionException(exc);
			}
		}
	}

	/**
	 * Only the first path element is used as the option key. The old value is read before setValue
	 * so the changeset can record both. The cast requires the stored option to be an XSLOption.
	 * The change is filed under id -1 and ROOT_IMAGE.
	 */
	public void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
		// Get the option key
		String optionKey = optionPath.getFirstElement();
		TreeNode<DisplayableOption, String> nodeToSet = this.optionTreeNode.getNode(optionKey);

		String oldValue = nodeToSet.getNodeElement().getValue();
		((XSLOption) nodeToSet.getNodeElement()).setValue(value);

		changeset.addChange(-1, TemplateNode.ROOT_IMAGE, nodeToSet.getNodePath(), oldValue, value);
	}

	/**
	 * Each option becomes a child node whose key and label are both the option key, wrapped
	 * together with the image element and its tooltip.
	 */
	private void registerOption(Option<?> option) throws OptionException {
		this.optionTreeNode.addNode(new OptionTreeNode(option.getKey(), new XSLAttributeOption(option, this.templateElement, this.getToolTipText(option)), option.getKey()));
	}

	/**
	 * Looks up the markup-tag completion for the root image tag, then its attribute parameter with
	 * the option's key. The description is wrapped in html tags so Swing renders it as HTML.
	 * Returns null when no match is found.
	 */
	private String getToolTipText(Option<?> option) {
		for (Completion completion : this.completionProvider.getCompletions()) {
			if (completion instanceof MarkupTagCompletion) {
				MarkupTagCompletion tagCompletion = (MarkupTagCompletion) completion;
				TemplateNode templateNode = TemplateNode.ROOT_IMAGE;

				if (tagCompletion.getName().equals(templateNode.getKey())) {
					for (Object object : tagCompletion.getAttributes()) {
						if (object instanceof TemplateAttributeParameter) {
							TemplateAttributeParameter attribute = (TemplateAttributeParameter) object;

							if (attribute.getName().equals(option.getKey())) {
								return "<html>" + attribute.getDescription() + "</html>";
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the live option tree, so changes made through it affect this template.
	 */
	public TreeNode<DisplayableOption, String> getTemplateOptions() {
		return this.optionTreeNode;
	}

	/**
	 * Creates a field element holding an ean13 barcode and registers it under the next id,
	 * advancing both counters.
	 */
	protected int addBarcodeField(Changeset changeset, Shape fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Barcode Field");
		return this.addField(this.createBarcodeFieldElement(fieldBounds));
	}
	
	/**
	 * Wraps the caller's element under the given id. It neither appends the element to the image
	 * nor advances either counter, and Map.put replaces any wrapper already under that id. The
	 * other id-taking add methods below behave the same way.
	 */
	protected int addBarcodeField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Barcode Field with ID " + fieldId);
		return this.addField(fieldId, tagElement);
	}

	/**
	 * Options are unregistered into the changeset first, then the element is detached from the
	 * image element. DOM removeChild throws if the element is not a direct child. An unknown id
	 * makes getField return null, and the next call fails. The counters are left unchanged.
	 */
	protected void removeField(int fieldId, Changeset changeset) throws OptionException, TreeException {
		XSLTemplateElement field = this.getField(fieldId);
		field.unregisterOptionsRecursively(changeset);
		this.templateElement.removeChild(field.getXSLElement());

		// Remove entry from list
		this.fields.remove(fieldId);
	}
	
	protected int addTextField(Changeset changeset, Shape fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Text Field");
		return this.addField(this.createTextFieldElement(fieldBounds));
	}

	protected int addTextField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Text Field with ID " + fieldId);
		return this.addField(fieldId, tagElement);
	}
	
	public int addListField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding List Field with ID " + fieldId);
		return this.addField(fieldId, tagElement);
	}
	
	public int addListField(Changeset changeset, Shape fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding List Field");
		return this.addField(this.createListFieldElement(fieldBounds));
	}
	
	protected int addImageField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Image Field with ID " + fieldId);
		return this.addField(fieldId, tagElement);
	}

	protected int addImageField(Changeset changeset, Shape fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Image Field");
		return this.addField(this.createImageFieldElement(fieldBounds));
	}
	
	/**
	 * The bounds are checked first, so data placed partly outside the image is stretched to cover
	 * the whole image. The image data is stored inline in the img element's data attribute.
	 */
	public int addImageFieldWithData(String base64String, Rectangle fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Image Field with data");
		return this.addField(this.createImageFieldElementWithData(base64String, this.checkFieldBounds(fieldBounds)));
	}

	/**
	 * Like addImageFieldWithData, but the img element refers to the image through its src
	 * attribute and the relative path as given.
	 */
	public int addImageFieldWithSrc(String relativePath, Rectangle fieldBounds) throws OptionException, BarcodeException, TreeException {
		logger.debug("XSLTemplate.java: Adding Image Field with src");
		return this.addField(this.createImageFieldElementWithSrc(relativePath, this.checkFieldBounds(fieldBounds)));
	}

	/**
	 * Lines take only the id counter, since field numbers count fields alone. The bounds must be a
	 * Line2D, or element creation throws OptionException.
	 */
	public int addLineField(Changeset changeset, Shape fieldBounds) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Line Field");
		return this.addLine(this.createLineFieldElement(fieldBounds));
	}

	public int addLineField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Line Field");
		return this.addLine(fieldId, tagElement);
	}

	public int addRectField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Rect Field");
		return this.addRect(fieldId, tagElement);
	}

	/**
	 * Creates a rect element from the shape's integer bounding box and registers it under the next
	 * id.
	 */
	public int addRectField(Changeset changeset, Shape fieldBounds) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Rect Field");
		return this.addRect(this.createRectFieldElement(fieldBounds));
	}

	public int addEllipseField(int fieldId, Changeset changeset, Shape fieldBounds, Element tagElement) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Ellipse Field");
		return this.addEllipse(fieldId, tagElement);
	}

	/**
	 * Creates an ellipse element from the shape's integer bounding box and registers it under the
	 * next id.
	 */
	public int addEllipseField(Changeset changeset, Shape fieldBounds) throws OptionException, TreeException, ConversionException {
		logger.debug("XSLTemplate.java: Adding Ellipse Field");
		return this.addEllipse(this.createEllipseFieldElement(fieldBounds));
	}

	/**
	 * Appends the new field to the image element before filling it in. The returned element is
	 * already part of the document.
	 */
	private Element createImageFieldElementWithData(String base64String, Rectangle fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element imageElement = fieldElement.getOwnerDocument().createElement("img");
		fieldElement.appendChild(imageElement);
		imageElement.setAttribute("data", base64String);

		return fieldElement;
	}

	private Element createImageFieldElementWithSrc(String relativePath, Rectangle fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element imageElement = fieldElement.getOwnerDocument().createElement("img");
		fieldElement.appendChild(imageElement);
		imageElement.setAttribute("src", relativePath);

		return fieldElement;
	}
	
	/**
	 * getBounds gives the smallest enclosing integer box. An Ellipse2D at (10.5, 20.2) of size
	 * 30x40 yields x=10, y=20, width=31, height=41, because floor(10.5)=10 and ceil(40.5)=41.
	 */
	private Element createEllipseFieldElement(Shape fieldBounds) {
		Element ellipseElement = this.templateElement.getOwnerDocument().createElement("ellipse");

		this.templateElement.appendChild(ellipseElement);

		ellipseElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		ellipseElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		ellipseElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		ellipseElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		return ellipseElement;
	}

	private Element createRectFieldElement(Shape fieldBounds) {
		Element rectElement = this.templateElement.getOwnerDocument().createElement("rect");

		this.templateElement.appendChild(rectElement);

		rectElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		rectElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		rectElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		rectElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		return rectElement;
	}

	/**
	 * The endpoints are cast to int, which truncates toward zero: 12.9 becomes 12 and -0.5 becomes
	 * 0. New lines start with thickness 1.
	 */
	private Element createLineFieldElement(Shape fieldBounds) throws OptionException {
		Element lineElement = this.templateElement.getOwnerDocument().createElement("line");

		this.templateElement.appendChild(lineElement);

		if (fieldBounds instanceof Line2D) {
			Line2D line2d = (Line2D) fieldBounds;

			lineElement.setAttribute("x-from", String.valueOf((int) line2d.getX1()));
			lineElement.setAttribute("y-from", String.valueOf((int) line2d.getY1()));
			lineElement.setAttribute("x-to", String.valueOf((int) line2d.getX2()));
			lineElement.setAttribute("y-to", String.valueOf((int) line2d.getY2()));
			lineElement.setAttribute("thickness", "1");

			return lineElement;
		}
		else {
			throw new OptionException(String.format("Cannot set bounds: Expected Line2D shape and not %s", fieldBounds.getClass().getSimpleName()));
		}
	}

	/**
	 * Fills the img data attribute with a placeholder image the size of the bounds, so the new
	 * field has visible content.
	 */
	private Element createImageFieldElement(Shape fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element imageElement = fieldElement.getOwnerDocument().createElement("img");
		fieldElement.appendChild(imageElement);
		imageElement.setAttribute("data", createBase64DummyImage(fieldBounds.getBounds().width, fieldBounds.getBounds().height));

		return fieldElement;
	}

	/**
	 * Draws a black 2-pixel border on a transparent ARGB image and returns it base64-encoded. If
	 * serialization fails it returns an empty string instead of throwing.
	 */
	public static String createBase64DummyImage(int width, int height) {
		try {
			BufferedImage dummyImage = ImageUtils.createImage(width, height, BufferedImage.TYPE_INT_ARGB);
			ImageUtils.drawBorder(dummyImage, 0, 0, width, height, Color.BLACK, new BasicStroke(2));
			return ImageSerializer.toBase64String(dummyImage);
		}
		catch (SerializeException exc) {
			return "";
		}
	}

	/**
	 * New barcode fields default to the ean13 type.
	 */
	private Element createBarcodeFieldElement(Shape fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element barcodeElement = fieldElement.getOwnerDocument().createElement("barcode");
		fieldElement.appendChild(barcodeElement);
		barcodeElement.setAttribute("type", "ean13");

		return fieldElement;
	}

	/**
	 * The text element gets an empty text node as its only child.
	 */
	private Element createTextFieldElement(Shape fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element textElement = fieldElement.getOwnerDocument().createElement("text");
		fieldElement.appendChild(textElement);

		textElement.appendChild(this.templateElement.getOwnerDocument().createTextNode(""));

		return fieldElement;
	}
	
	/**
	 * Builds field > text > ul > li, with an empty text node inside the single list item.
	 */
	private Element createListFieldElement(Shape fieldBounds) {
		Element fieldElement = this.templateElement.getOwnerDocument().createElement("field");

		this.templateElement.appendChild(fieldElement);

		fieldElement.setAttribute("x", String.valueOf(fieldBounds.getBounds().x));
		fieldElement.setAttribute("y", String.valueOf(fieldBounds.getBounds().y));
		fieldElement.setAttribute("width", String.valueOf(fieldBounds.getBounds().width));
		fieldElement.setAttribute("height", String.valueOf(fieldBounds.getBounds().height));

		Element textElement = fieldElement.getOwnerDocument().createElement("text");
		Element listElement = fieldElement.getOwnerDocument().createElement("ul");
		Element listElementElement = fieldElement.getOwnerDocument().createElement("li");
		
		listElementElement.appendChild(this.templateElement.getOwnerDocument().createTextNode(""));
		listElement.appendChild(listElementElement);
		textElement.appendChild(listElement);
		fieldElement.appendChild(textElement);

		return fieldElement;
	}
	
	/**
	 * Returns the map's live key view, which iterates in insertion order and reflects later
	 * additions and removals.
	 */
	public Collection<Integer> getFieldIds() {
		return this.fields.keySet();
	}

	protected XSLTemplateElement getField(int fieldId) {

		return this.fields.get(fieldId);
	}

	/**
	 * True only for line wrappers, whose geometry is two endpoints rather than a box.
	 */
	public boolean isTwoPointBorder(int fieldId) {
		return this.fields.get(fieldId) instanceof XSLLine;
	}

	/**
	 * For an unknown id, fields.get returns null, so this call and getFieldOptions fail on the
	 * dereference.
	 */
	public Shape getFieldBounds(int fieldId) {
		return this.fields.get(fieldId).getBounds();
	}

	public TreeNode<DisplayableOption, String> getFieldOptions(int fieldId) {
		return this.fields.get(fieldId).getOptions();
	}

	/**
	 * Deep-clones the whole owner document, so edits to this template after the call do not reach
	 * the returned source.
	 */
	public DOMSource getDOMSource() {
		return new DOMSource(this.xslTemplateElement.getOwnerDocument().cloneNode(true));
	}

	public Element getRoot() {
		return this.xslTemplateElement;
	}

	/**
	 * The id is taken before the wrapper is built. The wrapper receives the current field number,
	 * and both counters advance afterwards. After parsing ids 0 to 3 with field numbers 0 and 1, a
	 * new text field gets id 4 and field number 2.
	 */
	private int addField(Element fieldElement) throws OptionException, BarcodeException, TreeException {
		int fieldId = this.elementIDCounter;

		this.addField(fieldId, fieldElement);

		this.fieldNumberCounter++;
		this.elementIDCounter++;

		return fieldId;
	}

	/**
	 * Uses the current fieldNumberCounter without advancing it; only the id-less addField advances
	 * it.
	 */
	private int addField(int fieldId, Element fieldElement) throws OptionException, BarcodeException, TreeException {
		XSLField field = new XSLField(fieldElement, fieldId, this.templateModel, this.fieldNumberCounter);
		this.fields.put(fieldId, field);

		return fieldId;
	}

	/**
	 * Advances only the id counter. The wrapper gets a null template node, since a new line has no
	 * rendered counterpart.
	 */
	private int addLine(Element lineElement) throws OptionException, TreeException, ConversionException {
		int fieldId = this.elementIDCounter;

		this.addLine(fieldId, lineElement);
		this.elementIDCounter++;

		return fieldId;
	}

	private int addLine(int fieldId, Element lineElement) throws OptionException, TreeException, ConversionException {
		XSLLine xslLine = new XSLLine(fieldId, lineElement, null, this.templateModel);
		this.fields.put(fieldId, xslLine);
		
		return fieldId;
	}

	/**
	 * Advances only the id counter and wraps the rect with a null template node.
	 */
	private int addRect(Element rectElement) throws OptionException, TreeException, ConversionException {
		int fieldId = this.elementIDCounter;

		this.addRect(fieldId, rectElement);
		this.elementIDCounter++;

		return fieldId;
	}

	private int addRect(int fieldId, Element rectElement) throws OptionException, TreeException, ConversionException {
		XSLRect xslRect = new XSLRect(fieldId, rectElement, null, this.templateModel);
		this.fields.put(fieldId, xslRect);
		
		return fieldId;
	}

	/**
	 * Advances only the id counter and wraps the ellipse with a null template node.
	 */
	private int addEllipse(Element ellipseElement) throws OptionException, TreeException, ConversionException {
		int fieldId = this.elementIDCounter;

		this.addEllipse(fieldId, ellipseElement);
		this.elementIDCounter++;

		return fieldId;
	}

	private int addEllipse(int fieldId, Element ellipseElement) throws OptionException, TreeException, ConversionException {
		XSLEllipse xslRect = new XSLEllipse(fieldId, ellipseElement, null, this.templateModel);
		this.fields.put(fieldId, xslRect);
		
		return fieldId;
	}
	
	/**
	 * For each field wrapper with a relative Y, copies the rendered Y position from the template's
	 * field list, indexed by field number. This requires field numbers to follow the order of
	 * fields in the rendered template.
	 */
	public void setRelativePostitionsFromTemplate(ImageTemplate imageTemplate) {
		for (Integer index : this.fields.keySet()) {
			if (this.fields.get(index) instanceof XSLField) {
				XSLField field = (XSLField) this.fields.get(index);

				if (field.hasRelativeY()) {
					field.setRelativeY(imageTemplate.getFields().get(field.getFieldNumber()).getPosY());
				}
			}
		}
	}
	
	/**
	 * Reads width and height from the option tree rather than directly from the image attributes.
	 * The rectangle sits at the origin (0,0). Parse and lookup failures are rewrapped as
	 * OptionException.
	 */
	public Rectangle getTemplateBounds() throws OptionException {
		try {
			int width = Integer.valueOf(this.optionTreeNode.getNode("width").getNodeElement().getValue());
			int height = Integer.valueOf(this.optionTreeNode.getNode("height").getNodeElement().getValue());
			return new Rectangle(width, height);
		}
		catch (NumberFormatException exc) {
			throw new OptionException(exc);
		}
		catch (TreeException exc) {
			throw new OptionException(exc);
		}
	}

	/**
	 * Uses the same five members that equals compares, which keeps the two consistent. The result
	 * changes whenever a field is added or removed, or the id counter moves.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this.elementIDCounter;
		result = prime * result + ((this.fields == null) ? 0 : this.fields.hashCode());
		result = prime * result + ((this.templateElement == null) ? 0 : this.templateElement.hashCode());
		result = prime * result + ((this.templateModel == null) ? 0 : this.templateModel.hashCode());
		result = prime * result + ((this.xslTemplateElement == null) ? 0 : this.xslTemplateElement.hashCode());
		return result;
	}

	/**
	 * Compares the id counter, the wrapper map, both elements and the model. It ignores the
	 * field-number counter, the options and the completion provider.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (this.getClass() != obj.getClass())
			return false;
		XSLTemplate other = (XSLTemplate) obj;
		if (this.elementIDCounter != other.elementIDCounter)
			return false;
		if (this.fields == null) {
			if (other.fields != null)
				return false;
		}
		else if (!this.fields.equals(other.fields))
			return false;
		if (this.templateElement == null) {
			if (other.templateElement != null)
				return false;
		}
		else if (!this.templateElement.equals(other.templateElement))
			return false;
		if (this.templateModel == null) {
			if (other.templateModel != null)
				return false;
		}
		else if (!this.templateModel.equals(other.templateModel))
			return false;
		if (this.xslTemplateElement == null) {
			if (other.xslTemplateElement != null)
				return false;
		}
		else if (!this.xslTemplateElement.equals(other.xslTemplateElement))
			return false;
		return true;
	}

	/**
	 * Prints elementIDCounter under the label fieldIDCounter.
	 */
	@Override
	public String toString() {
		return "XSLTemplate [xslTemplateElement=" + this.xslTemplateElement + ", templateElement=" + this.templateElement + ", templateModel=" + this.templateModel + ", fieldIDCounter=" + this.elementIDCounter + ", fields=" + this.fields + ", optionTreeNode=" + this.optionTreeNode + "]";
	}

	/**
	 * Moves the wrapper only when its own checkBounds accepts the shape. Otherwise nothing changes
	 * and nothing is recorded in the changeset.
	 */
	public void setBounds(int fieldId, Shape shape, Changeset changeset) throws OptionException, TreeException {
		XSLTemplateElement field = this.getField(fieldId);

		if (field.checkBounds(shape)) {
			field.setBounds(shape, changeset);
		}
	}
}
