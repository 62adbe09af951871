/*
 * JTable over an OptionsTableModel that asks the factory for a cell's editor on every call and
 * draws every cell with one shared renderer.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.toolkit.gui.CellEditorFactory;

import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * The property table; each cell's editor comes from the factory.
 */
public class OptionsTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final CellEditorFactory cellEditorFactory;
	private final TableCellRenderer renderer;

	public OptionsTable(OptionsTableModel model, CellEditorFactory cellEditorFactory, TableCellRenderer renderer) {
		super(model);
		this.cellEditorFactory = cellEditorFactory;
		this.renderer = renderer;
		setRowHeight(22);
		// Lets a keystroke on a cell move focus into the editor component.
		setSurrendersFocusOnKeystroke(true);
		// Makes Swing end the active edit when focus leaves the table.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getTableHeader().setReorderingAllowed(false);
	}

	@Override
	public TableCellEditor getCellEditor(int row, int column) {
		return cellEditorFactory.getEditor(getModel(), row, column);
	}

	@Override
	public TableCellRenderer getCellRenderer(int row, int column) {
		return renderer;
	}
}
