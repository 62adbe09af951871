package at.draverel.esl.template.editor.view.components.celleditor;

import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * The document of an editable combo box's text field: typing completes the text to the first
 * choice that starts with it (ignoring case) and selects that choice; the completed part stays
 * selected so typing on replaces it.
 */
public class AutoCompleteDocument extends PlainDocument {

	private static final long serialVersionUID = 1L;

	private final JComboBox<?> comboBox;
	private final JTextField textField;
	private final List<String> choices;
	private boolean completing;

	public AutoCompleteDocument(JComboBox<?> comboBox, JTextField textField, List<String> choices) {
		this.comboBox = comboBox;
		this.textField = textField;
		this.choices = choices;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		super.insertString(offset, text, attributes);
		if (completing || choices == null || !textField.hasFocus()) {
			return;
		}
		String typed = getText(0, getLength());
		for (String choice : choices) {
			if (choice.toLowerCase().startsWith(typed.toLowerCase())) {
				completing = true;
				try {
					remove(0, getLength());
					super.insertString(0, choice, attributes);
					comboBox.setSelectedItem(choice);
					if (!choice.equals(getText(0, getLength()))) {
						remove(0, getLength());
						super.insertString(0, choice, attributes);
					}
				} finally {
					completing = false;
				}
				textField.setCaretPosition(getLength());
				textField.moveCaretPosition(typed.length());
				return;
			}
		}
	}
}
