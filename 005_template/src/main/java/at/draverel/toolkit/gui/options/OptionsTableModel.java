package at.draverel.toolkit.gui.options;

import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.tree.TreeNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * The option tree of one element as table rows, depth first without the root. Column 0 holds the
 * option's title, column 1 its OptionsTableEntry. Rows under a collapsed group are left out.
 */
public class OptionsTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Property", "Value" };

	private TreeNode<DisplayableOption, String> root;
	private final List<OptionsTableEntry> rows = new ArrayList<OptionsTableEntry>();
	/** Paths of collapsed groups; kept while other elements are shown. */
	private final Set<String> collapsed = new HashSet<String>();

	public void setRoot(TreeNode<DisplayableOption, String> root) {
		this.root = root;
		rebuild();
	}

	public void clear() {
		root = null;
		rebuild();
	}

	public boolean isCollapsed(OptionsTableEntry entry) {
		return collapsed.contains(String.valueOf(entry.getPath()));
	}

	public void toggleCollapsed(OptionsTableEntry entry) {
		String key = String.valueOf(entry.getPath());
		if (!collapsed.remove(key)) {
			collapsed.add(key);
		}
		rebuild();
	}

	private void rebuild() {
		rows.clear();
		if (root != null) {
			addChildren(root, 0);
		}
		fireTableDataChanged();
	}

	private void addChildren(TreeNode<DisplayableOption, String> node, int depth) {
		for (TreeNode<DisplayableOption, String> child : node.getChilds()) {
			boolean group = !child.getChilds().isEmpty();
			String title = child.getTitle() != null ? child.getTitle() : child.getId();
			OptionsTableEntry entry = new OptionsTableEntry(child.getId(), title, child.getNodePath(), child.getNodeElement(), depth, group);
			rows.add(entry);
			if (group && !isCollapsed(entry)) {
				addChildren(child, depth + 1);
			}
		}
	}

	/**
	 * The rows as the table shows them, in table order.
	 */
	public List<OptionsTableEntry> getAllRows() {
		return rows;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMNS.length;
	}

	@Override
	public String getColumnName(int column) {
		return COLUMNS[column];
	}

	@Override
	public Object getValueAt(int row, int column) {
		return column == 0 ? rows.get(row).getTitle() : rows.get(row);
	}

	/**
	 * Groups open and close from the key column; options are edited in the value column.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return column == 0 ? rows.get(row).isGroup() : rows.get(row).getDisplayableOption() != null;
	}

	/**
	 * Edits reach the model through events, not through the table.
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
	}
}
