package at.draverel.esl.template.editor.view.components.celleditor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the key column: it only shows the given component, whose own mouse handling opens or
 * closes the group of the row.
 */
public class CollapseTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 1L;

	private final Component component;

	public CollapseTableCellEditor(Component component) {
		this.component = component;
	}

	@Override
	public Object getCellEditorValue() {
		return null;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return component;
	}
}
