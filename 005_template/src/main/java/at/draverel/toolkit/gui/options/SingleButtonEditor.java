/*
 * Table cell editor showing a single toggle button at the panel's left edge. When editing starts,
 * it stores the row's entry and presses the button only if the option value equals disabledValue,
 * ignoring case. A click dispatches an OptionChangeEvent with the entry's path and the field id,
 * then ends editing.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.table.TableCellEditor;

/**
 * Edits a two-valued option with one toggle button: released is the plain value (e.g. "normal"),
 * pressed the other one (e.g. "bold").
 */
public class SingleButtonEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final DisplayableOption option;
	private final String disabledValue;
	private final JToggleButton button;
	private final JPanel panel = new JPanel(new BorderLayout());
	private OptionsTableEntry entry;

	public SingleButtonEditor(final EventDispatcher eventDispatcher, final int fieldId, DisplayableOption option, ImageIcon icon,
			final String enabledValue, final String disabledValue) {
		this.option = option;
		this.disabledValue = disabledValue;
		button = new JToggleButton(icon);
		button.setFocusable(false);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The toggle button has already flipped its state when listeners run, so a press
				// sends disabledValue and a release sends enabledValue, matching the state set
				// when editing starts.
				String value = button.isSelected() ? disabledValue : enabledValue;
				eventDispatcher.dispatchEvent(new OptionChangeEvent(entry.getPath(), fieldId, value));
				fireEditingStopped();
			}
		});
		panel.add(button, BorderLayout.WEST);
	}

	@Override
	public Object getCellEditorValue() {
		return option.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		entry = (OptionsTableEntry) value;
		// Any value other than disabledValue, including an unknown one, shows the button released.
		button.setSelected(disabledValue.equalsIgnoreCase(option.getValue()));
		return panel;
	}
}
