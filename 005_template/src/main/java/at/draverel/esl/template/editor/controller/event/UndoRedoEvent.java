package at.draverel.esl.template.editor.controller.event;

/**
 * Use this event to refresh the Undoables
 * 
 */
public class UndoRedoEvent {

  private boolean undo;

  public UndoRedoEvent(boolean undo) {
    this.undo = undo;
  }

  public boolean isUndo() {
    return undo;
  }

  /**
   * Always the opposite of isUndo, so every event is exactly one of the two.
   */
  public boolean isRedo() {
    return !undo;
  }
}
