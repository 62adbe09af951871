/*
 * Adds an image field from an image string as an undoable edit, either embedding the string as
 * data or passing it as a source, depending on useData. perform adds the field at the given bounds
 * and records its DOM element, parent and next sibling element. undo removes the field by id. redo
 * reinserts the kept element and re-adds an image field under the same id.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.model.DesignTemplateModel;

import java.awt.Rectangle;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable for adding a Image Field
 * 
 */
public class AddDragAndDropImageUndoable extends AbstractDesignUndoable {

  /** Model to be changed */
  private final DesignTemplateModel templateModel;

  /** Image-String or Path */
  private String image;
  /** if to use the image data or src*/
  private boolean useData;
  /** new Bounds **/
  private Rectangle bounds;
  /** Changes for this Undoable **/
  private Changeset changeset;

  /**
   * The image, the useData flag and the bounds are read only by perform; undo and redo work from
   * the recorded id and element.
   */
  public AddDragAndDropImageUndoable(DesignTemplateModel templateModel,
      String image, boolean useData, Rectangle bounds) {
    this.templateModel = templateModel;
    this.image = image;
    this.useData = useData;
    this.bounds = bounds;

    this.changeset = new Changeset();
  }

  @Override
  public void perform() {

    // add new field to model
    if ( useData ) {
      // Both branches return the new field's id, which every later call relies on, since getField,
      // removeField and the re-add all look the field up by it.
      setFieldId(templateModel.addImageFieldWithData(image, bounds));
    }
    else {
      setFieldId(templateModel.addImageFieldWithSrc(image, bounds));
    }
    setTagElement(templateModel.getField(getFieldId()).getTagElement());

    // refresh gui
    templateModel.refreshOnDesignAction();
  }

  @Override
  public void undo() throws CannotUndoException {

    super.undo();

    // Re-reading the element before removal keeps the stored parent and next sibling in step with
    // its current place in the document.
    setTagElement(templateModel.getField(getFieldId()).getTagElement());

    // remove field
    templateModel.removeField(getFieldId(), new Changeset());

    templateModel.refreshOnDesignAction();
  }

  @Override
  public void redo() throws CannotRedoException {

    super.redo();

    // re-add field
    templateModel.importTagElement(getTagElement(), getParentElement(), getNextTagElement());
    // Redo reuses the recorded element rather than the image string, so the data-or-source choice
    // is not made again.
    templateModel.addImageField(getFieldId(), new Changeset(), getFieldBounds(), getTagElement());

    templateModel.refreshOnDesignAction();
  }

  @Override
  public String toString() {
    return "AddDragAndDropImageUndoable [templateModel=" + templateModel + ", fieldId=" + getFieldId() + ", changeset=" + changeset
        + "]";
  }

  @Override
  public String getPresentationName() {
    return "Add Image Field";
  }
}
