/*
 * An ellipse element of the design template, whose position and size are the x, y, width and
 * height options. getBounds reads these attributes from the image source element when there is
 * one, or else from the XSL element, and turns them into a Rectangle. setBounds writes a shape's
 * bounding box back through four option changes recorded in the changeset. Option paths must have
 * exactly one element, and an ellipse has no nested field.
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

public class XSLEllipse extends XSLTemplateElement {

    static ESLLogger logger = ESLLogger.getLogger(XSLEllipse.class);

    public static final String OPTION_CONTAINER_NAME = "ellipseOptions";

    public static final String OPTION_CONTAINER_PRINT_NAME = "Ellipse Options";

    public XSLEllipse(int fieldId, Element tagElement, TemplateTreeNode templateTreeNode, DesignTemplateModel templateModel) throws OptionException, ConversionException, TreeException {
        super(fieldId, tagElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME, new TemplateNode[]{TemplateNode.ELLIPSE});
        updateTemplateTreeNode(templateTreeNode);
    }

    /**
     * An attribute that is absent reads as an empty string in DOM, which fails to parse, so null
     * is returned and a warning is logged. Attributes 10, 20, 30 and 40 give Rectangle(10, 20, 30,
     * 40).
     */
    @Override
    public Shape getBounds() {
        Element currentElement = getImageSourceElement() != null  ? getImageSourceElement() : getXSLElement();

        try {
            int x = Integer.valueOf(currentElement.getAttribute(Attribute.X.getKey()));
            int y = Integer.valueOf(currentElement.getAttribute(Attribute.Y.getKey()));
            int width = Integer.valueOf(currentElement.getAttribute(Attribute.WIDTH.getKey()));
            int height = Integer.valueOf(currentElement.getAttribute(Attribute.HEIGHT.getKey()));

            Rectangle bounds = new Rectangle(x, y, width, height);

            return bounds;
        } catch (NumberFormatException exc) {
            logger.warn("Ellispse value is not an integer: %s", exc.getMessage());
            return null;
        }
    }

    /**
     * Requires a non-negative origin and a positive size; a width of 0 or an x of -1 is rejected.
     */
    @Override
    public boolean checkBounds(Shape shape) throws OptionException {
        return shape.getBounds().x >= 0 && shape.getBounds().y >= 0 && shape.getBounds().width > 0 && shape.getBounds().height > 0;
    }

    @Override
    public void setBounds(Shape shape, Changeset changeset) throws TreeException, OptionException {
        // Each coordinate is its own option change, and each one is recorded in the same
        // changeset.
        setOption("x", String.valueOf(shape.getBounds().x), changeset);
        setOption("y", String.valueOf(shape.getBounds().y), changeset);
        setOption("width", String.valueOf(shape.getBounds().width), changeset);
        setOption("height", String.valueOf(shape.getBounds().height), changeset);
    }

    @Override
    public FieldType getNestedFieldType() {
        return FieldType.ELLIPSE;
    }

    @Override
    public XSLTag getNestedField() {
        // An ellipse contains no nested tag, so there is none to return.
        return null;
    }

    @Override
    protected void unregisterOptionsRecursively(Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }

    /**
     * Accepts only single-element paths and ignores the complex flag, because an ellipse has no
     * option whose change rebuilds other options.
     */
    @Override
    protected void setOption(Path optionPath, String value, Changeset changeset, boolean complex) throws OptionException, TreeException {
        if (optionPath == null) {
            throw new OptionException("Option Path is null");
        }
        if (optionPath.getSize() != 1) {
            throw new OptionException("Can't set an option on this path: [" + optionPath.toString() + "]");
        }

        final String optionKey = optionPath.getFirstElement();

        setOption(optionKey, value, changeset);
    }

    @Override
    public boolean isComprehensible() {
        return true;
    }
}
