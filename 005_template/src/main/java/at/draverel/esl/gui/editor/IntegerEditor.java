/*
 * Int field editor whose parse rejects non-numbers and values outside the inclusive [min, max]
 * given at construction.
 */
package at.draverel.esl.gui.editor;

/**
 * A whole number within [min, max].
 */
public class IntegerEditor extends FieldEditor<Integer> {

	private final int min;
	private final int max;

	public IntegerEditor(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	protected Integer parse(String text) {
		int value;
		try {
			// parseInt also rejects text beyond the int range, so "3000000000" gets the
			// not-a-whole-number message rather than the range one.
			value = Integer.parseInt(text);
		} catch (NumberFormatException exc) {
			throw new IllegalArgumentException("Not a whole number: " + text);
		}
		if (value < min || value > max) {
			throw new IllegalArgumentException(String.format("The value must be between %d and %d", min, max));
		}
		return value;
	}
}
