package at.draverel.esl.gui.editor;

/**
 * A whole number in the range of long.
 */
public class LongEditor extends FieldEditor<Long> {

	@Override
	protected Long parse(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException exc) {
			throw new IllegalArgumentException("Not a whole number: " + text);
		}
	}
}
