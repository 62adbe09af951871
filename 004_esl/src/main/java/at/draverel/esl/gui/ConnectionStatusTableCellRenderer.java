/*
 * Renders ConnectionStatus cells as centered text on a background that shows the state: green for
 * online, red for offline and cyan for any other status. Selected cells keep the table's selection
 * colours.
 */
package at.draverel.esl.gui;

import at.draverel.esl.core.ConnectionStatus;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

public class ConnectionStatusTableCellRenderer extends DefaultTableCellRenderer {
	
	private static final Color ONLINE_BACKGROUND_COLOR = new Color(91, 255, 91);
	private static final Color OFFLINE_BACKGROUND_COLOR = new Color(255, 91, 91);
	
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		
		// The colours set below would otherwise stay as the renderer's unselected colours for the
		// next cell.
		this.setForeground(null);
		this.setBackground(null);
		// hasFocus is passed as false, so no focus border is drawn on these cells.
		super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		if (value != null) {
			// Every non-null value in this column must be a ConnectionStatus, or the cast throws.
			final ConnectionStatus status = (ConnectionStatus) value;
			this.setText(status.toString());
			this.setHorizontalAlignment(SwingConstants.CENTER);
			
			// The state colours apply only to unselected cells, so a selected row stays
			// highlighted as a whole.
			if (!isSelected) {
				if (status.isOnline()) {
					this.setForeground(Color.BLACK);
					this.setBackground(ONLINE_BACKGROUND_COLOR);
				} else if (status.isOffline()) {
					this.setForeground(Color.WHITE);
					this.setBackground(OFFLINE_BACKGROUND_COLOR);
				} else {
					this.setForeground(Color.BLACK);
					this.setBackground(Color.CYAN);
				}
			}
		}
		
		return this;
	}

}
