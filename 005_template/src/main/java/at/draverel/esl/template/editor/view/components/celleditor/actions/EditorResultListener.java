/*
 * Callback through which a button action hands its result text back to the editor.
 */
package at.draverel.esl.template.editor.view.components.celleditor.actions;

public interface EditorResultListener {
	void notifyActionResult(String resultText);
}
