/*
 * Float field editor whose parse rejects text that is not a number and values outside the
 * inclusive range set at construction, with a message FieldEditor shows as tool tip.
 */
package at.draverel.esl.gui.editor;

/**
 * A decimal number within [min, max].
 */
public class FloatEditor extends FieldEditor<Float> {

	private final float min;
	private final float max;

	public FloatEditor(float min, float max) {
		this.min = min;
		this.max = max;
	}

	@Override
	protected Float parse(String text) {
		float value;
		try {
			value = Float.parseFloat(text);
		} catch (NumberFormatException exc) {
			throw new IllegalArgumentException("Not a number: " + text);
		}
		// NaN fails every comparison and would pass the range test without the explicit check;
		// with min 0 and max 100, "100" passes and "100.5" fails.
		if (Float.isNaN(value) || value < min || value > max) {
			throw new IllegalArgumentException(String.format("The value must be between %s and %s", min, max));
		}
		return value;
	}
}
