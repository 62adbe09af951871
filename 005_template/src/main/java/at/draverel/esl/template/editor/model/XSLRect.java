/*
 * Models a rectangle in the template as an editable field. It reads its geometry from the integer
 * attributes x, y, width and height. Those come from the element of the linked template tree node,
 * or from the XSL element when no tree node is linked. New geometry is written back through four
 * single-key option updates, and each update is recorded in the given Changeset. The constructor
 * registers the default options of TemplateNode.RECT through the superclass, then attaches
 * inherited option values from the template tree node.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.TemplateTreeNode;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.toolkit.definition.Attribute;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.tree.Path;
import at.draverel.toolkit.tree.TreeException;

import java.awt.Rectangle;
import java.awt.Shape;

import org.w3c.dom.Element;

public class XSLRect extends XSLTemplateElement {

    /**
     * Shared by all rectangles; only getBounds writes to it, when an attribute does not parse.
     */
    static ESLLogger logger = ESLLogger.getLogger(XSLRect.class);

    public static final String OPTION_CONTAINER_NAME = "rectOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Rect Options";

    public XSLRect(int fieldId, Element tagElement, TemplateTreeNode templateTreeNode,
                   DesignTemplateModel templateModel) throws OptionException, ConversionException, TreeException {
        super(fieldId, tagElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[]{TemplateNode.RECT});
        // This must run after the superclass has filled the option tree, because it looks up each
        // inherited option's key in that tree to attach the inherited value.
        updateTemplateTreeNode(templateTreeNode);
    }

    public Shape getBounds() {
        Element currentElement;
        // getImageSourceElement casts the linked tree node's DOM node to Element and returns null
        // when no tree node is linked, so the XSL element is the fallback.
        if (getImageSourceElement() != null) {
            currentElement = getImageSourceElement();
        } else {
            currentElement = getXSLElement();
        }
        try {
            // For example, x="10", y="20", width="100" and height="50" give Rectangle(10, 20, 100,
            // 50), while a value such as "10.5" throws NumberFormatException.
            int x = Integer.valueOf(currentElement.getAttribute(Attribute.X.getKey())).intValue();
            int y = Integer.valueOf(currentElement.getAttribute(Attribute.Y.getKey())).intValue();
            int width = Integer.valueOf(currentElement.getAttribute(Attribute.WIDTH.getKey())).intValue();
            int height = Integer.valueOf(currentElement.getAttribute(Attribute.HEIGHT.getKey())).intValue();
            Rectangle bounds = new Rectangle(x, y, width, height);
            return bounds;
        } catch (NumberFormatException exc) {
            logger.warn("Rect value is not an integer: %s", exc.getMessage());
            // Callers receive null rather than a partial rectangle, so they must check for it.
            return null;
        }
    }

    /**
     * The origin must be non-negative and the size strictly positive: (0, 0, 1, 1) passes, but (5,
     * 5, 0, 10) fails on its width.
     */
    public boolean checkBounds(Shape shape) throws OptionException {
        return shape.getBounds().x >= 0
                && shape.getBounds().y >= 0
                && shape.getBounds().width > 0
                && shape.getBounds().height > 0;
    }

    /**
     * Each call to XSLTag.setOption looks up the key in the option tree, sets the value and adds a
     * separate change with the old and new value, so one move produces four changes.
     */
    public void setBounds(Shape shape, Changeset changeset) throws TreeException, OptionException {
        setOption("x", String.valueOf(shape.getBounds().x), changeset);
        setOption("y", String.valueOf(shape.getBounds().y), changeset);
        setOption("width", String.valueOf(shape.getBounds().width), changeset);
        setOption("height", String.valueOf(shape.getBounds().height), changeset);
    }

    public FieldType getNestedFieldType() {
        return FieldType.RECT;
    }

    /**
     * A rectangle wraps no nested field, so there is nothing to return.
     */
    public XSLTag getNestedField() {
        return null;
    }

    /**
     * With no nested fields, the recursive unregistration reduces to this field's own option list.
     */
    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }

    /**
     * Only single-segment paths are accepted, and the complex flag is not used. For example, a
     * path "width" sets the width option, while a two-segment path throws OptionException.
     */
    protected void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
        if (optionPath == null) {
            throw new OptionException("Option Path is null");
        }
        if (optionPath.getSize() == 1) {
            String optionKey = optionPath.getFirstElement();
            setOption(optionKey, value, changeset);
        } else {
            throw new OptionException("Can't set an option on this path: [" + optionPath.toString() + "]");
        }
    }

    /**
     * A rectangle is always reported as comprehensible.
     */
    public boolean isComprehensible() {
        return true;
    }
}
