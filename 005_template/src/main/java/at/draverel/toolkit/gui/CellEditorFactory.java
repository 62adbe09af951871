package at.draverel.toolkit.gui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * Chooses the editor of one cell of a property table.
 */
public interface CellEditorFactory {
	TableCellEditor getEditor(TableModel tableModel, int row, int col);
}
