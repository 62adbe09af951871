package at.draverel.esl.gui;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows the value's text centered; empty for none.
 */
public class StatusTableCellRenderer extends DefaultTableCellRenderer {

	public StatusTableCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}
}
