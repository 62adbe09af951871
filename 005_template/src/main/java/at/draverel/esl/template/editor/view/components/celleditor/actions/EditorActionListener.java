/*
 * Base for cell editor button actions: it holds one result listener, set by the editor, and
 * forwards a subclass's result text to it; with none set, results are dropped.
 */
package at.draverel.esl.template.editor.view.components.celleditor.actions;

import java.awt.event.ActionListener;

public abstract class EditorActionListener implements ActionListener {

    private EditorResultListener listener;

    public void setResultListener(EditorResultListener listener) {
        this.listener = listener;
    }

    protected void notifyResultListener(String resultText) {
        if (listener != null) {
            listener.notifyActionResult(resultText);
        }
    }
}
