/*
 * Table cell editor for a colour option: a button labelled with the current value, plus a swatch
 * when that text parses as a colour. Clicking opens a colour chooser seeded with the current
 * colour. A chosen colour is written back as text and sent as an OptionChangeEvent; closing the
 * chooser without a choice cancels the edit. A new button is built each time editing starts.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.ViewState;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.options.converter.ColorStringConverter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Edits a colour option with a colour chooser.
 */
public class ColorTableCell extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final DisplayableOption option;
	private final EventDispatcher eventDispatcher;
	private final ViewState viewState;
	private OptionsTableEntry entry;

	public ColorTableCell(DisplayableOption option, EventDispatcher eventDispatcher, ViewState viewState) {
		this.option = option;
		this.eventDispatcher = eventDispatcher;
		this.viewState = viewState;
	}

	@Override
	public Object getCellEditorValue() {
		return option.getValue();
	}

	private void choose(String value) {
		// The field id is read from the view state when the colour is chosen, not fixed when the
		// editor is built.
		eventDispatcher.dispatchEvent(new OptionChangeEvent(entry.getPath(), viewState.getElementFocused(), value));
		fireEditingStopped();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, Object value, boolean isSelected, int row, int column) {
		entry = (OptionsTableEntry) value;
		final JButton button = new JButton(option.getValue());
		Color current = OptionsTableCellRenderer.toColor(option.getValue());
		if (current != null) {
			button.setIcon(new OptionsTableCellRenderer.ColorIcon(current));
		}
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Color color = JColorChooser.showDialog(table, "Choose colour", OptionsTableCellRenderer.toColor(option.getValue()));
				if (color != null) {
					// The converter prefers a known name, so pure red is sent as "red" rather than
					// "#ff0000".
					choose(new ColorStringConverter().convert(color));
				} else {
					cancelCellEditing();
				}
			}
		});
		return button;
	}
}
