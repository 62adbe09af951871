/*
 * Renders rows of an OptionsTableModel by reading each entry from the model's row list rather than
 * from the cell value. Column 0 is a label with the title, indented by depth and marked for
 * groups. Column 1 is a check box for a BooleanOption; otherwise it is a label with the value text
 * and, for a ColorOption whose text parses, a 12-pixel swatch. The three components are reused
 * across cells, so every call resets their text, icon and colours. getKeyComponent instead builds
 * a fresh label that opens or closes a group on a mouse press.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.ViewState;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.options.converter.ColorStringConverter;
import at.draverel.toolkit.options.converter.ConversionException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;

/**
 * Draws the property table: indented titles with an open/close mark for groups, and the values as
 * text, a check box for booleans or a colour swatch for colours.
 */
public class OptionsTableCellRenderer implements TableCellRenderer {

	private static final int INDENT = 12;

	private final JLabel keyLabel = new JLabel();
	private final JLabel valueLabel = new JLabel();
	private final JCheckBox checkBox = new JCheckBox();

	public OptionsTableCellRenderer(EventDispatcher eventDispatcher, ViewState viewState) {
		keyLabel.setOpaque(true);
		valueLabel.setOpaque(true);
		checkBox.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		OptionsTableModel model = (OptionsTableModel) table.getModel();
		// The row index is used directly as an index into getAllRows, so view rows and model rows
		// must line up.
		OptionsTableEntry entry = model.getAllRows().get(row);
		DisplayableOption option = entry.getDisplayableOption();
		Component component;
		if (column == 0) {
			configureKey(keyLabel, model, entry, option != null ? option.getToolTip() : null);
			component = keyLabel;
		} else if (option != null && option.getOptionType().equals("BooleanOption")) {
			checkBox.setSelected(Boolean.parseBoolean(option.getValue()));
			component = checkBox;
		} else {
			valueLabel.setText(option != null ? option.getValue() : "");
			Color color = option != null && option.getOptionType().equals("ColorOption") ? toColor(option.getValue()) : null;
			valueLabel.setIcon(color != null ? new ColorIcon(color) : null);
			component = valueLabel;
		}
		// Selection colours are taken from the table so the reused component matches whichever
		// cell it is drawing.
		component.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		component.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		return component;
	}

	/**
	 * A new component for the key cell of the given row. Clicking a group's component opens or
	 * closes the group.
	 */
	public Component getKeyComponent(final OptionsTableModel model, int row, String key, final OptionsTableEntry entry, String toolTip) {
		JLabel label = new JLabel(key);
		label.setOpaque(true);
		configureKey(label, model, entry, toolTip);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (entry.isGroup()) {
					JTable table = (JTable) SwingUtilities.getAncestorOfClass(JTable.class, e.getComponent());
					// An open editor is cancelled first so it does not keep a row index that the
					// rebuild in toggleCollapsed shifts.
					if (table != null && table.isEditing()) {
						table.getCellEditor().cancelCellEditing();
					}
					model.toggleCollapsed(entry);
				}
			}
		});
		return label;
	}

	private static void configureKey(JLabel label, OptionsTableModel model, OptionsTableEntry entry, String toolTip) {
		// Groups get one mark when collapsed and another when open; ordinary options get none.
		String mark = entry.isGroup() ? (model.isCollapsed(entry) ? "\u25B8 " : "\u25BE ") : "";
		label.setText(mark + entry.getTitle());
		// Left padding grows 12 pixels per level: depth 0 gets 2 pixels, and depth 2 gets 26.
		label.setBorder(BorderFactory.createEmptyBorder(0, 2 + entry.getDepth() * INDENT, 0, 0));
		label.setToolTipText(toolTip);
	}

	/**
	 * The colour a colour option's text stands for; null when it is none.
	 */
	static Color toColor(String value) {
		try {
			// Null or rejected text, such as "blue", yields null so callers can skip the swatch.
			return new ColorStringConverter().reconvert(value);
		} catch (ConversionException exc) {
			return null;
		}
	}

	static class ColorIcon implements Icon {
		private final Color color;

		ColorIcon(Color color) {
			this.color = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			g.setColor(color);
			// The outline is drawn 11 pixels wide so it stays inside the 12 by 12 fill.
			g.fillRect(x, y, 12, 12);
			g.setColor(Color.GRAY);
			g.drawRect(x, y, 11, 11);
		}

		@Override
		public int getIconWidth() {
			return 12;
		}

		@Override
		public int getIconHeight() {
			return 12;
		}
	}
}
