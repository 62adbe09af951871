package at.draverel.esl.template.editor.controller.undoredo;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.undo.AbstractUndoableEdit;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Abstract Undoable for the Design templates
 * 
 * 
 */
public abstract class AbstractDesignUndoable extends AbstractUndoableEdit {

  /** Bounds of the field/element **/
  private Shape fieldBounds = null;
  /** ID of the Field which was modified by this Undoable **/
  private int fieldId = -1;
  /** Tag Element of the field since it was created **/
  private Element tagElement;

  /** Parent Element for the Tag Element since it was created */
  private Element parentElement;

  /** Next Tag Element for the Tag Element since it was created */
  private Node nextTagElement;

  /**
   * Falls back to a new 30x30 rectangle at (10,10) while no bounds were set, so perform works
   * without setFieldBounds.
   */
  public Shape getFieldBounds() {
    return fieldBounds != null ? fieldBounds : getDefaultBounds();
  }

  public void setFieldBounds(Shape fieldBounds) {
    this.fieldBounds = fieldBounds;
  }

  public abstract void perform();

  public void setFieldId(int fieldId) {
    this.fieldId = fieldId;
  }

  public int getFieldId() {
    return fieldId;
  }

  public Element getTagElement() {
    return tagElement;
  }

  /**
   * Must run while the element is still in the DOM. Its parent and next element sibling are read
   * now so redo can put it back in the same place. On a detached element both are null.
   */
  public void setTagElement(Element tagElement) {

    this.tagElement = tagElement;

    // update parent and next elements
    this.parentElement = (Element)tagElement.getParentNode();
    this.nextTagElement = parseNextTagElement(tagElement);
  }

  /**
   * Skips non-element siblings such as text or comment nodes, and returns null when no later
   * sibling is an element.
   */
  private Node parseNextTagElement(Element tagElement) {

    Node nextTagElement = tagElement;
    while ( (nextTagElement = nextTagElement.getNextSibling()) != null ) {
      if ( nextTagElement instanceof Element ) {
        return (Element)nextTagElement;
      }
    }
    return nextTagElement;
  }

  public Element getParentElement() {
    return parentElement;
  }

  public Node getNextTagElement() {
    return nextTagElement;
  }

  public Rectangle getDefaultBounds() {
    return new Rectangle(10, 10, 30, 30);
  }
}
