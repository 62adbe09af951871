/*
 * Table cell editor that shows one toggle button per icon, in the map's iteration order, inside a
 * left-flowing panel. The buttons share a ButtonGroup, so pressing one releases the others. Each
 * time the table starts editing, getTableCellEditorComponent records the row's entry and presses
 * the button whose key matches the option value ignoring case. A click dispatches an
 * OptionChangeEvent with the entry's path, the field id and the lower-cased key, then ends
 * editing.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

/**
 * Edits an enum option with one icon button per value; a click sets that value.
 */
public class ButtonEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final DisplayableOption option;
	private final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 1, 0));
	private final Map<String, JToggleButton> buttons = new LinkedHashMap<String, JToggleButton>();
	private OptionsTableEntry entry;

	public ButtonEditor(final EventDispatcher eventDispatcher, final int fieldId, DisplayableOption option, Map<String, ImageIcon> icons) {
		this.option = option;
		ButtonGroup group = new ButtonGroup();
		for (final Map.Entry<String, ImageIcon> icon : icons.entrySet()) {
			JToggleButton button = new JToggleButton(icon.getValue());
			button.setToolTipText(icon.getKey().toLowerCase());
			button.setFocusable(false);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// entry is only set in getTableCellEditorComponent, so a click relies on the
					// table having asked for the editor component first.
					eventDispatcher.dispatchEvent(new OptionChangeEvent(entry.getPath(), fieldId, icon.getKey().toLowerCase()));
					fireEditingStopped();
				}
			});
			group.add(button);
			buttons.put(icon.getKey(), button);
			panel.add(button);
		}
	}

	@Override
	public Object getCellEditorValue() {
		return option.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		entry = (OptionsTableEntry) value;
		for (Map.Entry<String, JToggleButton> button : buttons.entrySet()) {
			button.getValue().setSelected(button.getKey().equalsIgnoreCase(option.getValue()));
		}
		return panel;
	}
}
