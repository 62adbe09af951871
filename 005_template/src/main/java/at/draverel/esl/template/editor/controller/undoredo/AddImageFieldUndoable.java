/*
 * Adds an image field with the model's default content as an undoable edit. perform inserts the
 * field, keeps its id, and records the DOM element with its parent and next sibling element for
 * later reinsertion. undo removes the field by id and refreshes the design. redo reinserts the
 * element and re-adds the image field with the same id.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.model.DesignTemplateModel;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable for adding an Image Field
 * 
 * 
 */
public class AddImageFieldUndoable extends AbstractDesignUndoable {

  /** Model to be changed */
  private DesignTemplateModel templateModel;
  /** Changes for this Undoable **/
  private Changeset changeset;

  /**
   * The changeset is handed to the model only in perform. undo and redo pass fresh changesets, so
   * this one reflects just the original add and appears in toString.
   */
  public AddImageFieldUndoable(DesignTemplateModel templateModel) {

    this.templateModel = templateModel;
    this.changeset = new Changeset();
  }

  @Override
  public void undo() throws CannotUndoException {

    super.undo();

    // save dom element temporary
    setTagElement(templateModel.getField(getFieldId()).getTagElement());

    // remove field
    templateModel.removeField(getFieldId(), new Changeset());

    templateModel.refreshOnDesignAction();
  }

  /**
   * The next sibling element is null when the field's element was the last element child of its
   * parent at capture time.
   */
  @Override
  public void redo() throws CannotRedoException {

    super.redo();

    // re-add field
    templateModel.importTagElement(getTagElement(), getParentElement(), getNextTagElement());
    templateModel.addImageField(getFieldId(), new Changeset(), getFieldBounds(), getTagElement());

    templateModel.refreshOnDesignAction();
  }

  @Override
  public void perform() {

    // add new field to model
    setFieldId(templateModel.addImageField(changeset, getFieldBounds()));

    // This sets the parent and next sibling as well, so the edit is ready to undo once perform
    // returns.
    setTagElement(templateModel.getField(getFieldId()).getTagElement());

    // refresh gui
    templateModel.refreshOnDesignAction();
  }

  @Override
  public String toString() {
    return "AddFieldUndoable [templateModel=" + templateModel + ", fieldId=" + getFieldId() + ", changeset=" + changeset + "]";
  }

  @Override
  public String getPresentationName() {
    return "Add Image Field";
  }
}
