/*
 * Sets one option of the template's root image as an undoable edit. perform stores the changeset
 * the model returns. undo writes that changeset's old values back in reverse order, and redo
 * writes its new values in forward order. Both skip entries whose value is null, and both finish
 * with a design refresh.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.common.Change;
import at.draverel.esl.template.editor.controller.DesignTemplateController;
import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.toolkit.options.InvalidOptionValueException;
import at.draverel.toolkit.tree.Path;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

public class ChangeRootImageOptionUndoable extends ChangeOptionUndoable {

	public ChangeRootImageOptionUndoable(final DesignTemplateController templateController, final DesignTemplateModel templateModel, final Path optionPath,
			final String newValue) {
		// The superclass's int argument is fixed at -1 for every root image change.
		super(templateController, templateModel, -1, optionPath, newValue);
	}

	@Override
	public void undo() throws CannotUndoException {
		super.undo();
		// Walks backwards so later changes are reverted first: for a changeset A then B, B's old
		// value is restored before A's.
		for (int i = changeset.inForwardOrder().size() - 1; i >= 0; i--) {
			Change change = changeset.inForwardOrder().get(i);
			// An entry with no old value has nothing to restore and is skipped.
			if (change.getFrom() == null) {
				continue;
			}
			try {
				// Replaying passes false as the last flag, unlike perform, and the changeset
				// returned here is ignored, so the recorded one stays as it was.
				templateModel.setRootImageOption(change.getPath(), change.getFrom(), true, false);
			}
			catch (InvalidOptionValueException exc) {
				// An invalid value goes to the shared handler, and the loop carries on with the
				// next entry.
				handleInvalidOptionException(exc);
			}
		}
		templateModel.refreshOnDesignAction();
	}

	@Override
	public void redo() throws CannotRedoException {
		super.redo();
		for (Change change : changeset.inForwardOrder()) {
			if (change.getTo() == null) {
				continue;
			}
			try {
				templateModel.setRootImageOption(change.getPath(), change.getTo(), true, false);
			}
			catch (InvalidOptionValueException exc) {
				handleInvalidOptionException(exc);
			}
		}
		templateModel.refreshOnDesignAction();
	}

	@Override
	public void perform() {
		try {
			// undo and redo read this changeset, so perform has to run first. On an invalid value
			// the changeset is not replaced and no refresh happens.
			this.changeset = templateModel.setRootImageOption(optionPath, newValue, true, true);
			templateModel.refreshOnDesignAction();
		}
		catch (InvalidOptionValueException exc) {
			handleInvalidOptionException(exc);
		}
	}

	@Override
	public String toString() {
		return "ChangeRootImageOptionUndoable [templateModel=" + templateModel + ", optionPath=" +
				optionPath + ", newValue=" + newValue + ", changeset=" + changeset + "]";
	}

}
