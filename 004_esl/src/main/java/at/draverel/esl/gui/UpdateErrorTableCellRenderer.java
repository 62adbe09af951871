package at.draverel.esl.gui;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the value's text centered; empty for none.
 */
public class UpdateErrorTableCellRenderer extends DefaultTableCellRenderer {

	public UpdateErrorTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}
}
