/*
 * Models a template field element that holds at most one nested tag. That tag is a text container
 * built from every "text" descendant, or else the first "barcode" descendant, or else the first
 * image descendant. The constructor picks the nested tag and appends its options to this field's
 * option tree. Later work is handed to that tag: multi-element option paths, tree-node updates,
 * comprehensibility and unregistering. Bounds come from the x, y, width and height attributes of
 * the image source element if one exists, otherwise of the field element, and are written back as
 * options; a nonzero "rotation" attribute converts between stored and rotated size.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.toolkit.barcode.BarcodeException;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.image.ImageUtils;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XSLField extends XSLTemplateElement {

    public static final String OPTION_CONTAINER_NAME = "fieldOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Field Options";

    /**
     * Stays null when the element contains none of the three content kinds; getNestedFieldType,
     * isComprehensible, updateTemplateTreeNode and unregisterOptionsRecursively check for that.
     */
    private XSLTag nestedField;
    private final int fieldNumber;
    /**
     * Y position used by getBounds only when the chosen element has no "y" attribute; it is 0
     * until setRelativeY is called.
     */
    private int relativeY;

    protected XSLField(Element fieldElement, int fieldId, DesignTemplateModel templateModel, int fieldNumber)
            throws OptionException, BarcodeException, TreeException {
        super(fieldId, fieldElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME,
                new TemplateNode[]{TemplateNode.FIELD});
        this.fieldNumber = fieldNumber;
        // Runs after the superclass constructor so that getXSLElement and getOptions are already
        // available.
        initNestedField();
    }

    private void initNestedField() throws OptionException, BarcodeException, TreeException {
        // getElementsByTagName searches all descendants, not only direct children.
        NodeList textNodes = getXSLElement().getElementsByTagName("text");
        NodeList codeNodes = getXSLElement().getElementsByTagName("barcode");
        NodeList imgNodes = getXSLElement().getElementsByTagName(XSLImageField.TYPE);
        // The branch order sets precedence: if both text and barcode elements exist, text wins and
        // the barcode is not modelled.
        if (textNodes.getLength() > 0) {
            // All text elements are gathered into one container, whereas barcode and image use
            // only their first match.
            nestedField = parseTextFieldContainer(textNodes);

        } else if (codeNodes.getLength() > 0) {
            nestedField = new XSLBarcodeField(getFieldId(), (Element) codeNodes.item(0), getTemplateModel());

        } else if (imgNodes.getLength() > 0) {
            nestedField = new XSLImageField(getFieldId(), (Element) imgNodes.item(0), getTemplateModel());
        }
        if (nestedField != null) {
            // simply append the options of the field, as the path will not influence type validation...
            getOptions().addNode(nestedField.getOptions());
        }
    }

    @Override
    public void updateTemplateTreeNode(TemplateTreeNode templateTreeNode) throws TreeException, OptionException {
        super.updateTemplateTreeNode(templateTreeNode);
        if (nestedField != null) {
            // The nested tag is paired with the first child of the given tree node, so that child
            // must correspond to it.
            nestedField.updateTemplateTreeNode(templateTreeNode.getChilds().getFirst());
        }
    }

    private XSLTextFieldContainer parseTextFieldContainer(NodeList textNodes) throws OptionException {
        XSLTextFieldContainer container = new XSLTextFieldContainer(getFieldId(), getTemplateModel());
        for (int i = 0; i < textNodes.getLength(); i++) {
            if (textNodes.item(i) instanceof Element) {
                Element element = (Element) textNodes.item(i);
                container.addTextField(element);
            }
        }
        return container;
    }

    @Override
    public FieldType getNestedFieldType() {
        if (nestedField == null) {
            // field is empty
            return null;
        }
        if (nestedField instanceof XSLBarcodeField) {
            return FieldType.BARCODE;

        } else if (nestedField instanceof XSLImageField) {
            return FieldType.IMAGE;

        } else if (nestedField instanceof XSLTextFieldContainer) {
            return FieldType.TEXT;
        }
        // nothing found - empty
        return null;
    }

    @Override
    public boolean checkBounds(Shape bounds) throws OptionException {
        // Accepts a shape only if its corner is not negative and its (rotation-reverted) size is
        // positive; for example x = -1, or a width of 0, fails.
        Dimension dim = calculateDimension(bounds);
        return bounds.getBounds().x >= 0
                && bounds.getBounds().y >= 0
                && dim.width > 0
                && dim.height > 0;
    }

    /**
     * calculates the new field dimension based on the given field dimension
     *
     * @param field field
     * @return new dimension
     */
    private Dimension calculateDimension(final Shape field) {
        Rectangle bounds = field.getBounds();
        Rectangle oldBounds = getBounds().getBounds();

        Element e = getImageSourceElement() != null ? getImageSourceElement() : getXSLElement();
        // Rotation is only undone when the size changed; a pure move keeps the shape's own width
        // and height.
        if (bounds.width != oldBounds.width || bounds.height != oldBounds.height) {
            if (e.hasAttribute("rotation")) {
                final int rotation = Integer.parseInt(e.getAttribute("rotation"));
                if (rotation != 0) {
                    // A resized shape is in displayed (rotated) extent, so it is passed through
                    // ImageUtils.revertRotation with the stored rotation before being treated as
                    // the stored size.
                    Rectangle rotatedBounds = ImageUtils.revertRotation(bounds, rotation);
                    return new Dimension(rotatedBounds.width, rotatedBounds.height);
                }
            }
        }
        return new Dimension(field.getBounds().width, field.getBounds().height);
    }

    @Override
    public void setBounds(Shape bounds, Changeset changeset) throws TreeException, OptionException {
        Rectangle bds = bounds.getBounds();
        Rectangle oldBounds = getBounds().getBounds();
        // x and y are always written, so calling this on a field whose element lacks "y" also sets
        // a y option.
        setOption("x", String.valueOf(bounds.getBounds().x), changeset);
        setOption("y", String.valueOf(bounds.getBounds().y), changeset);
        // Width and height are rewritten only on a size change, so moving a rotated field skips
        // the rotation conversion.
        if (bds.width != oldBounds.width || bds.height != oldBounds.height) {
            Dimension dim = calculateDimension(bounds);
            setOption("width", String.valueOf(dim.width), changeset);
            setOption("height", String.valueOf(dim.height), changeset);
        }
    }

    @Override
    public Shape getBounds() {
        Element e = getImageSourceElement() != null ? getImageSourceElement() : getXSLElement();

        // x, width and height must be integer attributes or parseInt throws; y falls back to
        // relativeY when absent.
        Rectangle rectangle = new Rectangle(
                Integer.parseInt(e.getAttribute("x")),
                e.hasAttribute("y") ? Integer.parseInt(e.getAttribute("y")) : getRelativeY(),
                Integer.parseInt(e.getAttribute("width")),
                Integer.parseInt(e.getAttribute("height")));
        if (e.hasAttribute("rotation")) {
            int rotation = Integer.parseInt(e.getAttribute("rotation"));
            if (rotation != 0) {
                // Keeps the stored x and y but takes width and height from the rotated rectangle,
                // so the shape shows the rotated extent.
                Rectangle transformedBounds = ImageUtils.rotateRectangle(rectangle, rotation);
                rectangle = new Rectangle(rectangle.x, rectangle.y, transformedBounds.width, transformedBounds.height);
            }
        }
        return rectangle;
    }

    /**
     * True when the chosen element has no "y" attribute, which is the case in which getBounds uses
     * relativeY.
     */
    public boolean hasRelativeY() {
        Element e = getImageSourceElement() != null ? getImageSourceElement() : getXSLElement();
        return !e.hasAttribute("y");
    }

    private int getRelativeY() {
        return relativeY;
    }

    @Override
    protected void setOption(Path path, String value, Changeset changeset, boolean validate) throws OptionException, TreeException {
        // A one-element path names an option of this field and ignores validate; a longer path
        // drops its first element and passes the rest, with validate, to the nested tag.
        if (path.getSize() < 1) {
            throw new OptionException("Root option can't be set");
        }
        if (path.getSize() == 1) {
            // path points to some option in this container
            String pathElement = path.getFirstElement();
            setOption(pathElement, value, changeset);
        } else {
            // path points to a nested field
            nestedField.setOption(path.removeFirstElement(), value, changeset, validate);
        }
    }

    @Override
    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        // Own options are unregistered first, then those of the nested tag.
        unregisterOptions(changeset);
        if (nestedField != null) {
            nestedField.unregisterOptionsRecursively(changeset);
        }
    }

    @Override
    public boolean isComprehensible() {
        // A field with no recognised content is reported as not comprehensible.
        if (nestedField == null) {
            return false;
        }
        return nestedField.isComprehensible();
    }

    @Override
    public XSLTag getNestedField() {
        return nestedField;
    }

    public int getFieldNumber() {
        return fieldNumber;
    }

    public void setRelativeY(int posY) {
        this.relativeY = posY;
    }


}
