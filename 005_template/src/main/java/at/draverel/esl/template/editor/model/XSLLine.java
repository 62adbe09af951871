/*
 * Models a straight line of the template whose position is four endpoint attributes; it has no
 * nested tag. The constructor brings the given tree node up to date right after the base setup.
 * getBounds reads the endpoints into a Line2D from the image source element if one exists, else
 * from the line element. setBounds writes them back as the x-from, y-from, x-to and y-to options,
 * and checkBounds accepts only Line2D shapes whose four coordinates are all non-negative.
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

import java.awt.Shape;
import java.awt.geom.Line2D;

import org.w3c.dom.Element;

public class XSLLine extends XSLTemplateElement {

    static ESLLogger logger = ESLLogger.getLogger(XSLLine.class);

    public static final String OPTION_CONTAINER_NAME = "lineOptions";
    public static final String OPTION_CONTAINER_PRINT_NAME = "Line Options";

    /**
     * Option keys written by setBounds; getBounds reads through Attribute keys, so both must name
     * the same attributes for bounds to round-trip.
     */
    private static final String KEY_X_FROM = "x-from";
    private static final String KEY_Y_FROM = "y-from";
    private static final String KEY_X_TO = "x-to";
    private static final String KEY_Y_TO = "y-to";

    public XSLLine(int lineId, Element lineElement, TemplateTreeNode templateTreeNode,
                   DesignTemplateModel templateModel) throws OptionException, ConversionException, TreeException {
        super(lineId, lineElement, templateModel, OPTION_CONTAINER_NAME, OPTION_CONTAINER_PRINT_NAME,
                new TemplateNode[]{TemplateNode.LINE});

        // Runs after the superclass constructor, so the line's options exist before the tree node
        // is updated.
        updateTemplateTreeNode(templateTreeNode);
    }

    @Override
    protected void unregisterOptionsRecursively(final Changeset changeset) throws OptionException, TreeException {
        unregisterOptions(changeset);
    }

    @Override
    protected void setOption(Path path, String value, Changeset changeset, boolean validate)
            throws OptionException, TreeException {
        if (path == null) {
            throw new OptionException("Option Path is null");
        }
        // Only single-element paths are accepted; the validate flag has no effect here.
        if (path.getSize() != 1) {
            throw new OptionException("Can't set an option on this path: [" + path.toString() + "]");
        }
        String pathElement = path.getFirstElement();
        setOption(pathElement, value, changeset);
    }

    @Override
    public boolean isComprehensible() {
        return true;
    }

    @Override
    public Shape getBounds() {
        Element e = getImageSourceElement() != null ? getImageSourceElement() : getXSLElement();

        // Integer.valueOf throws NumberFormatException if an endpoint attribute is missing or not
        // an integer.
        final int x1 = Integer.valueOf(e.getAttribute(Attribute.X_FROM.getKey()));
        final int y1 = Integer.valueOf(e.getAttribute(Attribute.Y_FROM.getKey()));
        final int x2 = Integer.valueOf(e.getAttribute(Attribute.X_TO.getKey()));
        final int y2 = Integer.valueOf(e.getAttribute(Attribute.Y_TO.getKey()));

        final Line2D.Double bounds = new Line2D.Double(x1, y1, x2, y2);
        return bounds;
    }

    @Override
    public boolean checkBounds(Shape bounds) throws OptionException {
        // Non-line shapes are rejected by returning false here, whereas setBounds throws for them.
        if (bounds instanceof Line2D) {

            Line2D line = (Line2D) bounds;
            return line.getX1() >= 0
                    && line.getX2() >= 0
                    && line.getY1() >= 0
                    && line.getY2() >= 0;

        } else {
            return false;
        }
    }

    @Override
    public void setBounds(Shape bounds, final Changeset changeset) throws TreeException, OptionException {
        if (bounds instanceof Line2D) {
            Line2D line = (Line2D) bounds;
            // The int cast truncates toward zero, so 12.9 is stored as "12".
            setOption(KEY_X_FROM, String.valueOf((int) line.getX1()), changeset);
            setOption(KEY_Y_FROM, String.valueOf((int) line.getY1()), changeset);
            setOption(KEY_X_TO, String.valueOf((int) line.getX2()), changeset);
            setOption(KEY_Y_TO, String.valueOf((int) line.getY2()), changeset);

        } else {
            throw new OptionException(String.format("Cannot set bounds: Expected Line2D shape and not %s",
                    bounds.getClass().getSimpleName()));
        }
    }

    /**
     * @return {@link FieldType#LINE}
     */
    @Override
    public FieldType getNestedFieldType() {
        return FieldType.LINE;
    }

    /**
     * @return null
     */
    @Override
    public XSLTag getNestedField() {
        return null;
    }
}
