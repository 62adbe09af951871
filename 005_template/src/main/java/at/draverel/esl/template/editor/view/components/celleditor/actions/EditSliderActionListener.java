/*
 * Opens an EditRotationDialog for one option field when its cell editor's button is pressed. If
 * show returns without a cancel, the dialog's result event is dispatched and its option text is
 * passed to the result listener so the editor's text field shows it.
 */
package at.draverel.esl.template.editor.view.components.celleditor.actions;

import at.draverel.esl.template.editor.view.EditRotationDialog;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.tree.Path;

import java.awt.event.ActionEvent;

public class EditSliderActionListener extends EditorActionListener {

    private EventDispatcher eventDispatcher;
    private int fieldId;
    private Path optionPath;
    private DisplayableOption option;

    public EditSliderActionListener(EventDispatcher eventDispatcher, int fieldId, Path optionPath, DisplayableOption option) {
        this.eventDispatcher = eventDispatcher;
        this.fieldId = fieldId;
        this.optionPath = optionPath;
        this.option = option;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        EditRotationDialog dialog = new EditRotationDialog(null, fieldId, optionPath, option);
        dialog.show();
        // On cancel neither the event nor the text is sent.
        if (!dialog.isCancelled()) {
            eventDispatcher.dispatchEvent(dialog.getResult());
            notifyResultListener(dialog.getOptionText());
        }

    }

}
