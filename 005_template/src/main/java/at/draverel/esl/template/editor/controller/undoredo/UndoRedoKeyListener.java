/*
 * Maps Ctrl+Z to undo and Ctrl+Y to redo on the template view, and consumes the event so later
 * listeners do not act on it. Typed and released keys are ignored.
 */
package at.draverel.esl.template.editor.controller.undoredo;

import at.draverel.esl.template.editor.view.DefaultTemplateView;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class UndoRedoKeyListener implements KeyListener {

	private final DefaultTemplateView templateView;

	public UndoRedoKeyListener(DefaultTemplateView templateView) {
		this.templateView = templateView;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent event) {
		// Other modifiers are not checked, so Ctrl+Shift+Z also undoes.
		if (event.getKeyCode() == KeyEvent.VK_Z && event.isControlDown()) {
			templateView.undo();
			event.consume();
		}
		else if (event.getKeyCode() == KeyEvent.VK_Y && event.isControlDown()) {
			templateView.redo();
			event.consume();
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

}
