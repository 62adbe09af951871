/*
 * Edits a boolean option in a table cell with a check box. The initial state is parsed from the
 * option's string value. Each click stops editing, and a listener then dispatches an
 * OptionChangeEvent that carries "true" or "false" for the given path and field id.
 */
package at.draverel.esl.template.editor.view.components.celleditor;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.log.ESLLogger;
import at.draverel.toolkit.options.converter.BooleanStringConverter;
import at.draverel.toolkit.options.converter.ConversionException;
import at.draverel.toolkit.tree.Path;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

public class CheckBoxEditor extends AbstractCellEditor implements TableCellEditor {

	static ESLLogger logger = ESLLogger.getLogger(CheckBoxEditor.class);

	private BooleanStringConverter stringConverter = new BooleanStringConverter();
	private final DisplayableOption option;
	private JCheckBox checkBox;

	public CheckBoxEditor(final EventDispatcher eventDispatcher, final int fieldId, final DisplayableOption option, final Path optionPath) {
		this.option = option;
		// The field id and path are captured once here, so the editor always reports changes for
		// the field it was built for; a cancel sends nothing.
		addCellEditorListener(new CellEditorListener() {

			@Override
			public void editingStopped(final ChangeEvent paramChangeEvent) {
				OptionChangeEvent oce = new OptionChangeEvent(optionPath, fieldId, String.valueOf(checkBox.isSelected()));
				eventDispatcher.dispatchEvent(oce);
			}

			@Override
			public void editingCanceled(final ChangeEvent paramChangeEvent) {
			}
		});
		this.checkBox = new JCheckBox();
		// The check box is created after the listener is registered and set from the option before
		// the click handler is added.
		this.checkBox.setSelected(getOptionValueAsBoolean());
		this.checkBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent paramActionEvent) {
				// Stopping the edit on every click makes each toggle send an option change at
				// once, with no separate commit step.
				fireEditingStopped();
			}
		});
	}

	@Override
	public Object getCellEditorValue() {
		// Answers from the option's stored string, not from the check box state.
		return getOptionValueAsBoolean();
	}

	/**
	 * Parses via BooleanStringConverter; if conversion fails, the exception is logged and false is
	 * returned.
	 */
	private Boolean getOptionValueAsBoolean() {
		try {
			return stringConverter.reconvert(option.getValue());
		} catch (ConversionException e) {
			logger.logException(e);
			return false;
		}
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
			final int row, final int column) {
		// Resyncs the check box from the option and ignores the value passed in by the table.
		this.checkBox.setSelected(getOptionValueAsBoolean());
		return checkBox;
	}
}
