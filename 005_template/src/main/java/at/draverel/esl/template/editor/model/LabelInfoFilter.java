/*
 * Builds the column filter for the label info table, with one entry per table column named after
 * its header, and enables a fixed set of column indexes by default.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.gui.AbstractFilter;
import at.draverel.esl.gui.FilterEntry;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

public class LabelInfoFilter extends AbstractFilter<LabelInfoTableModel> {

	public LabelInfoFilter(LabelInfoTableModel tableModel, JTable table) {
		super(tableModel, table, getFilterEntries(table, tableModel));
	}

	private static boolean isEnabledAsDefault(LabelInfoTableModel tableModel, int columnIndex) {
		// The default depends only on the column index; for example, column 3 starts disabled.
		return columnIndex == 0 || columnIndex == 2 || columnIndex == 4 || columnIndex == 10 || columnIndex == 11 || columnIndex == 12 || columnIndex == 14;
	}

	private static List<FilterEntry> getFilterEntries(JTable table, LabelInfoTableModel tableModel) {
		List<FilterEntry> filterEntries = new ArrayList<>();
		// Reads the column count and names from the table, and each entry keeps its column index
		// i.
		for (int i = 0; i < table.getColumnCount(); i++) {
			String name = table.getColumnName(i);
			boolean enabled = isEnabledAsDefault(tableModel, i);
			FilterEntry filterEntry = new FilterEntry(name, i, enabled);
			filterEntries.add(filterEntry);
		}
		return filterEntries;
	}

}
