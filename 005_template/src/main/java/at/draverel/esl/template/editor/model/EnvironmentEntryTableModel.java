package at.draverel.esl.template.editor.model;

import at.draverel.esl.tasks.EnvironmentSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The environment entries of the label settings as a key/value table, sorted by key. It edits a
 * copy; getEntries() hands the result back.
 */
public class EnvironmentEntryTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;
	private static final String[] COLUMNS = { "Key", "Value" };

	private final Map<String, String> entries = new LinkedHashMap<String, String>();
	private final List<String> keys = new ArrayList<String>();

	public EnvironmentEntryTableModel(EnvironmentSource environmentSource) {
		if (environmentSource != null && environmentSource.getEnvironment() != null) {
			entries.putAll(environmentSource.getEnvironment());
		}
		updateKeys();
	}

	private void updateKeys() {
		keys.clear();
		keys.addAll(entries.keySet());
		Collections.sort(keys);
		fireTableDataChanged();
	}

	/**
	 * A new key is added, an existing one gets the new value.
	 */
	public void addEntry(String key, String value) {
		entries.put(key, value);
		updateKeys();
	}

	public void removeEntry(String key) {
		entries.remove(key);
		updateKeys();
	}

	public Map<String, String> getEntries() {
		return new LinkedHashMap<String, String>(entries);
	}

	@Override
	public int getRowCount() {
		return keys.size();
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
		String key = keys.get(row);
		return column == 0 ? key : entries.get(key);
	}
}
