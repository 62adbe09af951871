/*
 * Abstract base for tags that take up an area in the template. It adds geometry and nesting
 * operations to the option handling inherited from XSLTag. The constructor only forwards its
 * arguments, and XSLTag then builds and registers the default options of the given template nodes.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.common.FieldType;
import at.draverel.toolkit.definition.TemplateNode;
import at.draverel.toolkit.options.OptionException;
import at.draverel.toolkit.tree.TreeException;

import java.awt.Shape;

import org.w3c.dom.Element;

public abstract class XSLTemplateElement extends XSLTag {

    public XSLTemplateElement(int fieldId, Element tagElement, DesignTemplateModel templateModel, String optionContainerName, String optionContainerPrintName, TemplateNode[] templateNodes) throws OptionException {
        super(fieldId, tagElement, templateModel, optionContainerName, optionContainerPrintName, templateNodes);
    }

    public abstract Shape getBounds();

    public abstract void setBounds(Shape bounds, Changeset changeset) throws TreeException, OptionException;

    /**
     * Each subclass defines what valid bounds are; XSLRect, for instance, requires a non-negative
     * origin and a positive size.
     */
    public abstract boolean checkBounds(Shape bounds) throws OptionException;

    public abstract FieldType getNestedFieldType();

    /**
     * This may return null when the element has no nested field, as XSLRect does.
     */
    public abstract XSLTag getNestedField();
}
