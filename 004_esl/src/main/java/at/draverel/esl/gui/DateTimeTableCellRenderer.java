package at.draverel.esl.gui;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows a time as yyyy-MM-dd HH:mm:ss in the local time zone.
 */
public class DateTimeTableCellRenderer extends DefaultTableCellRenderer {

	@Override
	protected void setValue(Object value) {
		setText(value instanceof DateTime ? ((DateTime) value).withZone(DateTimeZone.getDefault()).toString("yyyy-MM-dd HH:mm:ss") : value == null ? "" : value.toString());
	}
}
