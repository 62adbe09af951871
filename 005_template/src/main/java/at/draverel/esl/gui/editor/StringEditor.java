/*
 * Editor that accepts any trimmed text; only emptiness is checked, depending on canBeNull.
 */
package at.draverel.esl.gui.editor;

/**
 * Free text.
 */
public class StringEditor extends FieldEditor<String> {

	public StringEditor(boolean canBeNull) {
		setCanBeNull(canBeNull);
	}

	@Override
	protected String parse(String text) {
		return text;
	}
}
