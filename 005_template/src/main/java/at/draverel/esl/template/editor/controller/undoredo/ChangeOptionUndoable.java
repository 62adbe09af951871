package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.common.Change;
import at.draverel.esl.template.editor.common.Changeset;
import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.toolkit.options.InvalidOptionValueException;
import at.draverel.toolkit.tree.Path;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Undoable for change options for fields
 * 
 */
public class ChangeOptionUndoable extends AbstractUndoableEdit {

  /** Model to be changed */
  protected DesignTemplateModel templateModel;
  /** ID of the Field which was modified by this Undoable **/
  protected int fieldId;
  /** Option which was changed **/
  protected Path optionPath;
  /** New Option Value*/
  protected String newValue;
  /** Changes for this Undoable; stays empty when the new value was refused **/
  protected Changeset changeset = new Changeset();
  /**  design template controller */
  protected DesignTemplateController templateController;

  public ChangeOptionUndoable(DesignTemplateController designTemplateController, DesignTemplateModel templateModel, int fieldId,
      Path optionPath, String newValue) {

    this.templateController = designTemplateController;
    this.fieldId = fieldId;
    this.templateModel = templateModel;
    this.optionPath = optionPath;
    this.newValue = newValue;
  }

  @Override
  public void undo() throws CannotUndoException {

    super.undo();

    // A root image edit (field -1) replays its changes in its own undo.
    if ( this.fieldId == -1 ) {
      return;
    }

    // Changes are reverted newest first, so an option changed twice within this changeset ends at
    // its earliest from value. Entries whose from value is null are skipped.
    for ( int i = this.changeset.inForwardOrder().size() - 1 ; i >= 0 ; i-- ) {
      Change change = this.changeset.inForwardOrder().get(i);
      if ( change.getFrom() != null ) {
        try {
          this.templateModel.setFieldOption(this.fieldId, change.getPath(), change.getFrom(), true, false);
        }
        catch ( InvalidOptionValueException exc ) {
          handleInvalidOptionException(exc);
        }
      }
    }

    templateModel.refreshOnDesignAction();
  }

  @Override
  public void redo() throws CannotRedoException {

    super.redo();

    // A root image edit (field -1) replays its changes in its own redo.
    if ( this.fieldId == -1 ) {
      return;
    }

    // Changes are reapplied in recorded order, and entries whose to value is null are skipped.
    for ( Change change : this.changeset.inForwardOrder() ) {
      if ( change.getTo() != null ) {
        try {
          this.templateModel.setFieldOption(this.fieldId, change.getPath(), change.getTo(), true, false);
        }
        catch ( InvalidOptionValueException exc ) {
          handleInvalidOptionException(exc);
        }
      }
    }

    templateModel.refreshOnDesignAction();
  }

  /**
   * The changeset is assigned only here, to the list of changes the model reports for this call,
   * which can hold more entries than the one option. Undo and redo replay that list.
   */
  public void perform() {

    try {
      this.changeset = this.templateModel.setFieldOption(this.fieldId, this.optionPath, this.newValue, true, true);

      // The view is refreshed only after a successful change. An invalid value goes to the
      // controller instead.
      templateModel.refreshOnDesignAction();
    }
    catch ( InvalidOptionValueException exc ) {
      handleInvalidOptionException(exc);
    }
  }

  /**
   * Subclasses may override this. By default the controller receives both this edit and the
   * exception.
   */
  protected void handleInvalidOptionException(InvalidOptionValueException exc) {
    this.templateController.handleInvalidOption(this, exc);
  }

  @Override
  public String toString() {
    return "ChangeOptionUndoable [templateModel=" + templateModel + ", fieldId=" + fieldId + ", optionPath="
        + optionPath + ", newValue=" + newValue + ", changeset=" + changeset + "]";
  }

  /**
   * A refused value changed nothing, so undo and redo pass over this edit.
   */
  @Override
  public boolean isSignificant() {
    return !this.changeset.inForwardOrder().isEmpty();
  }

  @Override
  public String getPresentationName() {
    return "Change option " + this.optionPath;
  }
}
