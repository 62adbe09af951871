package at.draverel.esl.gui.editor;

/**
 * A label tag: one word of letters, digits, '-', '_' or '.'.
 */
public class TagEditor extends FieldEditor<String> {

	public TagEditor() {
		setCanBeNull(false);
	}

	@Override
	protected String parse(String text) {
		if (!text.matches("[\\p{L}\\p{N}_.\\-]+")) {
			throw new IllegalArgumentException("A tag is one word of letters, digits, '-', '_' or '.'");
		}
		return text;
	}
}
