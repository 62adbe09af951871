/*
 * Opens an EditOptionDialog for one option field when its cell editor's button is pressed. Once
 * show returns and the dialog was not cancelled, the dialog's result event goes to the event
 * dispatcher and its option text goes to the registered result listener, which fills the editor's
 * text field.
 */
package at.draverel.esl.template.editor.view.components.celleditor.actions;

import at.draverel.esl.template.editor.model.DesignTemplateModel;
import at.draverel.esl.template.editor.view.EditOptionDialog;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.tree.Path;

import java.awt.event.ActionEvent;

public class EditOptionDialogActionListener extends EditorActionListener {

	private EventDispatcher eventDispatcher;
	private int fieldId;
	private Path optionPath;
	private DisplayableOption option;
	private DesignTemplateModel templateModel;

	public EditOptionDialogActionListener(EventDispatcher eventDispatcher, int fieldId, Path optionPath, DisplayableOption option, DesignTemplateModel templateModel) {
		this.eventDispatcher = eventDispatcher;
		this.fieldId = fieldId;
		this.optionPath = optionPath;
		this.option = option;
		this.templateModel = templateModel;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		EditOptionDialog dialog = new EditOptionDialog(null, fieldId, optionPath, option, templateModel);
		dialog.show();
		// Cancelling leaves both the model and the editor's text field untouched.
		if (!dialog.isCancelled()) {
			eventDispatcher.dispatchEvent(dialog.getResult());
			notifyResultListener(dialog.getOptionText());
		}

	}

}
