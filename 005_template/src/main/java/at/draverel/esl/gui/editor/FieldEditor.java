package at.draverel.esl.gui.editor;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * A text field for one typed value. validate() checks the text; a faulty text is marked red with
 * the reason as tool tip until the next validate().
 */
public abstract class FieldEditor<T> {

	private static final Color ERROR_BACKGROUND = new Color(255, 200, 200);

	private final JTextField textField = new JTextField();
	private boolean canBeNull = true;
	private boolean errors;

	public JComponent getEditorComponent() {
		return textField;
	}

	public void setCanBeNull(boolean canBeNull) {
		this.canBeNull = canBeNull;
	}

	/**
	 * Turns the trimmed, non-empty text into the value.
	 *
	 * @throws IllegalArgumentException with the reason when the text is no valid value
	 */
	protected abstract T parse(String text);

	protected String format(T value) {
		return String.valueOf(value);
	}

	public void validate() {
		String message = null;
		String text = textField.getText().trim();
		if (text.isEmpty()) {
			message = canBeNull ? null : "A value is required";
		} else {
			try {
				parse(text);
			} catch (RuntimeException exc) {
				message = exc.getMessage() != null ? exc.getMessage() : "Invalid value";
			}
		}
		errors = message != null;
		textField.setBackground(errors ? ERROR_BACKGROUND : UIManager.getColor("TextField.background"));
		textField.setToolTipText(message);
	}

	public boolean hasErrors() {
		return errors;
	}

	/**
	 * The value of the text, or null when it is empty or faulty.
	 */
	public T getValue() {
		String text = textField.getText().trim();
		try {
			return text.isEmpty() ? null : parse(text);
		} catch (RuntimeException exc) {
			return null;
		}
	}

	public void setValue(T value) {
		textField.setText(value == null ? "" : format(value));
	}

	public void clear() {
		textField.setText("");
	}
}
