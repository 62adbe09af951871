/*
 * Edits an option in a table cell through a combo box over a list of choices. The box can be
 * editable, with an autocomplete text field, and can use its own renderer. When editing stops, a
 * listener dispatches an OptionChangeEvent that carries the selected item as a String. The short
 * constructor uses the option's own choices, a read-only box and the default renderer.
 */
package at.draverel.esl.template.editor.view.components.celleditor;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.tree.Path;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.table.TableCellEditor;

public class ComboEditor extends AbstractCellEditor implements TableCellEditor {

	private final DisplayableOption option;

	private JComboBox comboBox;

	public ComboEditor(final EventDispatcher eventDispatcher, final int fieldId, final DisplayableOption option,
			final Path optionPath, final List<String> choices, final boolean editable, final BasicComboBoxRenderer renderer) {

		this.option = option;
		addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(final ChangeEvent paramChangeEvent) {
				OptionChangeEvent oce = new OptionChangeEvent(optionPath, fieldId, (String) comboBox.getSelectedItem());
				eventDispatcher.dispatchEvent(oce);
			}

			@Override
			public void editingCanceled(final ChangeEvent paramChangeEvent) {
			}
		});
		// The box starts with the option's current value so the initial selection matches the
		// stored option.
		this.comboBox = GUIUtils.getComboBox(choices, this.option.getValue());
		this.comboBox.setEditable(editable);
		this.comboBox.setBorder(null);
		if (renderer != null) {
			this.comboBox.setRenderer(renderer);
		}

		// With an editable box the editor component is a JTextField; its document is replaced by
		// AutoCompleteDocument before the text is set, so the initial text already goes through
		// that document.
		if (this.comboBox.getEditor().getEditorComponent() instanceof JTextField) {
			JTextField textField = (JTextField) this.comboBox.getEditor().getEditorComponent();
			textField.setDocument(new AutoCompleteDocument(this.comboBox, textField, choices));
			textField.setText(this.option.getValue());
		}
		// The selection is set again after the document swap so box and text field agree on the
		// option value.
		this.comboBox.setSelectedItem(this.option.getValue());

		this.comboBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent paramActionEvent) {
				// Editing only stops when the popup is open and the event modifiers equal
				// MOUSE_EVENT_MASK; any other action event leaves the edit running and sends
				// nothing.
				if (comboBox.isPopupVisible()) {
					if (paramActionEvent.getModifiers() == ActionEvent.MOUSE_EVENT_MASK) {
						fireEditingStopped();
					}
				}
			}
		});
	}

	/**
	 * Delegates with the option's own choices, editable false and a null renderer, so the box's
	 * default renderer stays in place.
	 */
	public ComboEditor(final EventDispatcher eventDispatcher, final int fieldId, final DisplayableOption option,
			final Path optionPath) {
		this(eventDispatcher, fieldId, option, optionPath, option.getChoices(), false, null);
	}

	@Override
	public Object getCellEditorValue() {
		// Reports the option's stored value rather than the current combo selection.
		return option.getValue();
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
			final int row, final int column) {
		this.comboBox.setSelectedItem(option.getValue());
		return comboBox;
	}
}
