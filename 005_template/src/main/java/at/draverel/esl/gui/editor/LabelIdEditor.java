/*
 * Editor for a required label id: LabelId.fromString parses, getLabelIdString formats, and
 * setLabelId and getLabelId are typed aliases of setValue and getValue.
 */
package at.draverel.esl.gui.editor;

import at.draverel.esl.core.LabelId;
import at.draverel.toolkit.xml.SerializeException;

/**
 * A label id such as B3000000.
 */
public class LabelIdEditor extends FieldEditor<LabelId> {

	public LabelIdEditor() {
		// Empty text is an error in validate.
		setCanBeNull(false);
	}

	@Override
	protected LabelId parse(String text) {
		try {
			return LabelId.fromString(text);
		} catch (SerializeException exc) {
			throw new IllegalArgumentException("Not a label id: " + text);
		}
	}

	@Override
	protected String format(LabelId value) {
		return value.getLabelIdString();
	}

	public void setLabelId(LabelId labelId) {
		setValue(labelId);
	}

	public LabelId getLabelId() {
		return getValue();
	}
}
