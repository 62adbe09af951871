/*
 * Callback that a SourceEditorView invokes with itself on the first user edit after an idle
 * period.
 */
package at.draverel.esl.template.editor.view;

public interface TextModificationListener {

    public void notifyTextModified(SourceEditorView textArea);

}
