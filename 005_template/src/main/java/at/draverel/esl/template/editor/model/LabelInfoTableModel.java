/*
 * Shows LabelInfo records as a read-only Swing table of 17 columns, one row per record.
 * getColumnName, getColumnClass and getValueAt switch on the same index 0 to 16, so moving or
 * adding a column means changing all three plus getColumnCount. Rows sit in this class's own list,
 * not in DefaultTableModel's vector. refresh replaces them and fires a change event, and
 * getLabelInfo maps a model row back to its record.
 */
package at.draverel.esl.template.editor.model;

import at.draverel.esl.core.ConnectionStatus;
import at.draverel.esl.core.LabelId;
import at.draverel.esl.core.Page;
import at.draverel.esl.core.PowerStatus;
import at.draverel.esl.core.Status;
import at.draverel.esl.core.SyncQuality;
import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.persistence.record.LabelInfo;
import at.draverel.esl.tasks.TaskType;
import at.draverel.esl.type.LabelErrors;
import at.draverel.esl.type.UpdateError;
import at.draverel.toolkit.Version;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.table.DefaultTableModel;

import org.joda.time.DateTime;

public class LabelInfoTableModel extends DefaultTableModel{

    /**
     * Holds the rows in display order; the row index given to getValueAt and getLabelInfo is the
     * index into this list.
     */
    private List<LabelInfo> labelInfos = new CopyOnWriteArrayList<LabelInfo>();

    /**
     * Copies the record references into the internal list, so later changes to the caller's
     * collection do not alter the rows.
     */
    public LabelInfoTableModel(Collection<LabelInfo> labelInfos) {
        this.labelInfos.addAll(labelInfos);
    }

    @Override
    public int getRowCount() {
        // Java runs the DefaultTableModel constructor before this field's initializer, so any call
        // made from that constructor sees null here and gets zero rows.
        return labelInfos == null ? 0 : labelInfos.size();
    }

    @Override
    public int getColumnCount() {
        // Must equal the number of cases, 0 to 16, in getColumnName, getColumnClass and
        // getValueAt.
        return 17;
    }

    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex){
            case 0:
                return "Label ID";
            case 1:
                return "Type";
            case 2:
                return "Tags";
            case 3:
                return "Last Seen";
            case 4:
                return "Power";
            case 5:
                return "RSSI";
            case 6:
                return "LQI";
            case 7:
                return "Firmware";
            case 8:
                return "Sync Quality";
            case 9:
                return "Label Error";
            case 10:
                return "AP ID";
            case 11:
                return "Label Status";
            case 12:
                return "Task Type";
            case 13:
                return "Page";
            case 14:
                return "Task Status";
            case 15:
                return "Error Code";
            case 16:
                return "Task Updated At";
        }
        // Any index outside 0 to 16 gets a null name.
        return null;
    }

    /**
     * JTable picks a renderer per column from these classes. Each must match what getValueAt
     * returns at that index: for example, column 3 is DateTime from getLastRefreshTime.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return LabelId.class;
            case 1:
                return LabelType.class;
            case 2:
                return String.class;
            case 3:
                return DateTime.class;
            case 4:
                return PowerStatus.class;
            case 5:
                return Integer.class;
            case 6:
                return Integer.class;
            case 7:
                return Version.class;
            case 8:
                return SyncQuality.class;
            case 9:
                return LabelErrors.class;
            case 10:
                return Integer.class;
            case 11:
                return ConnectionStatus.class;
            case 12:
                return TaskType.class;
            case 13:
                return Page.class;
            case 14:
                return Status.class;
            case 15:
                return UpdateError.class;
            case 16:
                return DateTime.class;

        }
        return null;
    }

    /**
     * No cell is editable, so JTable never opens an editor.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return false;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // rowIndex is a model index into labelInfos; one outside 0 to size minus 1 makes List.get
        // throw IndexOutOfBoundsException.
        LabelInfo labelInfo = labelInfos.get(rowIndex);

        switch (columnIndex) {
            case 0:
                return labelInfo.getLabelId();
            case 1:
                // The type is read from the label id, so column 1 always agrees with column 0.
                return labelInfo.getLabelId().getLabelType();
            case 2:
                return createTagsString(labelInfo.getTags());
            case 3:
                return labelInfo.getLastRefreshTime();
            case 4:
                return labelInfo.getPowerStatus();
            case 5:
                return labelInfo.getRssi();
            case 6:
                return labelInfo.getLqi();
            case 7:
                return labelInfo.getFirmwareVersion();
            case 8:
                return labelInfo.getSyncQuality();
            case 9:
                return labelInfo.getLabelErrors();
            case 10:
                return labelInfo.getAccessPointId();
            case 11:
                return labelInfo.getConnectionStatus();
            case 12:
                return labelInfo.getTaskType();
            case 13:
                return labelInfo.getCurrentPage();
            case 14:
                // Columns 14 to 16 all read from getUpdateInfo(), so it must be non-null for every
                // row shown.
                return labelInfo.getUpdateInfo().getStatus();
            case 15:
                return labelInfo.getUpdateInfo().getUpdateError();
            case 16:
                return labelInfo.getUpdateInfo().getUpdatedAt();
        }
        return null;
    }

    /**
     * Joins the tags with ", " in the set's iteration order; a null set would make the for-each
     * loop throw.
     */
    private String createTagsString(Set<String> tags) {
        StringBuilder builder = new StringBuilder();
        for (String tag : tags) {
            builder.append(tag);
            builder.append(", ");
        }
        String tagString = builder.toString();
        // Drops the trailing separator: for tags x and y the builder holds "x, y, " (length 6),
        // which becomes "x, y". An empty set gives "", whose length 0 fails the test, so it is
        // returned as is.
        return tagString.length() > 2 ? tagString.substring(0, tagString.length() - 2) : tagString;
    }

    /**
     * Left empty so DefaultTableModel's own storage is never written; rows change only through
     * refresh.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

    }

    public void refresh(Collection<LabelInfo> labelInfos) {
        this.labelInfos.clear();
        this.labelInfos.addAll(labelInfos);
        // Tells listeners that every row may have changed, so an attached JTable re-reads the row
        // count and all cells.
        fireTableDataChanged();
    }

    /**
     * Returns the record behind a model row, the same one getValueAt reads.
     */
    public LabelInfo getLabelInfo(int rowIndex) {
        return labelInfos.get(rowIndex);
    }

}
