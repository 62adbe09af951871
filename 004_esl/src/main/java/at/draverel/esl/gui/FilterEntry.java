/*
 * One choice in the filter's column menu: its label, the model column index handed to the regex
 * filter, and an enabled flag that the popup toggles in place.
 */
package at.draverel.esl.gui;

public class FilterEntry {
	
	private final String name;
	private final int columnIndex;
	private boolean enabled;
	
	public FilterEntry(final String name, final int columnIndex, final boolean enabled) {
		this.name = name;
		this.columnIndex = columnIndex;
		this.enabled = enabled;
	}
	
	public String getName() {
		return name;
	}
	
	public int getColumnIndex() {
		return columnIndex;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}
}
