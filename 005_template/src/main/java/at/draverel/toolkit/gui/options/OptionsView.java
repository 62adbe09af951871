/*
 * Wraps an OptionsTable and its model in a scroll pane under a title. update and clearElements
 * both cancel any running edit before replacing the rows, so an editor never stays open on a row
 * the rebuild removed or moved.
 */
package at.draverel.toolkit.gui.options;

import at.draverel.toolkit.gui.CellEditorFactory;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.ViewState;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.toolkit.tree.TreeNode;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * The property sheet of the focused element.
 */
public class OptionsView {

	private final String title;
	private final OptionsTableModel model = new OptionsTableModel();
	private final OptionsTable table;
	private final JScrollPane scrollPane;

	public OptionsView(String title, CellEditorFactory cellEditorFactory, EventDispatcher eventDispatcher, ViewState viewState) {
		this.title = title;
		table = new OptionsTable(model, cellEditorFactory, new OptionsTableCellRenderer(eventDispatcher, viewState));
		scrollPane = new JScrollPane(table);
	}

	public String getTitle() {
		return title;
	}

	public Component getPanel() {
		return scrollPane;
	}

	public OptionsTable getTable() {
		return table;
	}

	public void update(TreeNode<DisplayableOption, String> options) {
		cancelEdit();
		model.setRoot(options);
	}

	public void clearElements() {
		cancelEdit();
		model.clear();
	}

	public void cancelEdit() {
		if (table.isEditing()) {
			// Cancelling discards the edit rather than committing it through the table.
			table.getCellEditor().cancelCellEditing();
		}
	}
}
