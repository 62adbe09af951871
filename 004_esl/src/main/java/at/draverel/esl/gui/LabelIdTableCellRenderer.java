package at.draverel.esl.gui;

import at.draverel.esl.core.LabelId;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a label id as its id string, e.g. B3000000.
 */
public class LabelIdTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		setText(value instanceof LabelId ? ((LabelId) value).getLabelIdString() : value == null ? "" : value.toString());
	}
}
