/*
 * Swing table model over its own list of thin access point configurations, with one column per
 * configuration value and a last column read live from the UDP access point model. The add and
 * update methods check uniqueness before they change the list and then fire the matching table
 * event, so a rejected entry leaves the table untouched. Lookups by row or by address return null
 * instead of failing when nothing matches.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.controller.udp.UDPAccessPointModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * The controller's table: one row per thin access point configuration, with the status of its
 * access point in the model. Two rows may not share an access point id or an address.
 */
public class UDPAccessPointTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    private static final String[] COLUMNS = { "Access Point ID", "Address", "Port", "Web Service Port", "Status" };
    private static final int STATUS_COLUMN = 4;

    private final UDPAccessPointModel model;
    private final List<ThinAccessPointConfiguration> configurations;

    public UDPAccessPointTableModel(UDPAccessPointModel model, List<ThinAccessPointConfiguration> configurations) {
        this.model = model;
        // Copied, so adding and removing rows here never changes the list the caller passed in.
        this.configurations = new ArrayList<>(configurations);
    }

    @Override
    public int getRowCount() {
        return configurations.size();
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
    public Class<?> getColumnClass(int column) {
        // Column 1 is text and column 4 is the status; every other column holds an Integer, which
        // the table uses to pick renderers.
        return column == STATUS_COLUMN ? ControllerStatus.class : column == 1 ? String.class : Integer.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        ThinAccessPointConfiguration configuration = configurations.get(row);
        switch (column) {
        case 0:
            return configuration.getAccessPointId();
        case 1:
            return configuration.getRemoteAddress();
        case 2:
            return configuration.getRemotePort();
        case 3:
            return configuration.getServerConfiguration().getPort();
        default:
            // The status is asked from the model on every call, so the column shows the current
            // state whenever the table repaints.
            return isRunning(row) ? ControllerStatus.RUNNING : ControllerStatus.NOT_RUNNING;
        }
    }

    public ThinAccessPointConfiguration getConfiguration(int row) {
        return row >= 0 && row < configurations.size() ? configurations.get(row) : null;
    }

    public ThinAccessPointConfiguration getConfiguration(String address) {
        for (ThinAccessPointConfiguration configuration : configurations) {
            // Only the argument is trimmed here, because ThinAccessPointConfiguration already
            // trimmed the stored addresses; case is ignored.
            if (configuration.getRemoteAddress().equalsIgnoreCase(address.trim())) {
                return configuration;
            }
        }
        return null;
    }

    public Collection<ThinAccessPointConfiguration> getConfigurations() {
        // Returns a copy, so callers can iterate over it while rows are added or removed.
        return new ArrayList<>(configurations);
    }

    public boolean isRunning(int row) {
        return model.isRunning(configurations.get(row).getAccessPointId());
    }

    public void addConfiguration(ThinAccessPointConfiguration configuration) throws DuplicateEntryException {
        checkUnique(configuration, -1);
        configurations.add(configuration);
        fireTableRowsInserted(configurations.size() - 1, configurations.size() - 1);
    }

    public void updateConfiguration(ThinAccessPointConfiguration configuration, int row) throws DuplicateEntryException {
        checkUnique(configuration, row);
        configurations.set(row, configuration);
        fireTableRowsUpdated(row, row);
    }

    public void removeConfiguration(ThinAccessPointConfiguration configuration) {
        // indexOf compares with equals, which ThinAccessPointConfiguration does not override, so
        // only the same instance is found; an unknown configuration is ignored.
        int row = configurations.indexOf(configuration);
        if (row >= 0) {
            configurations.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    /**
     * Compares against every row except ownRow (-1 for a new entry) and checks the id first, so a
     * clash on both id and address reports the id. Example: updating row 2 with its own id and
     * address passes, but giving it row 0's address throws.
     */
    private void checkUnique(ThinAccessPointConfiguration configuration, int ownRow) throws DuplicateEntryException {
        for (int row = 0; row < configurations.size(); row++) {
            ThinAccessPointConfiguration other = configurations.get(row);
            if (row == ownRow) {
                continue;
            }
            if (other.getAccessPointId() == configuration.getAccessPointId()) {
                throw new DuplicateEntryException("Access point %d is already in the list", configuration.getAccessPointId());
            }
            if (other.getRemoteAddress().equalsIgnoreCase(configuration.getRemoteAddress())) {
                throw new DuplicateEntryException("Configuration with address %s already in list.", configuration.getRemoteAddress());
            }
        }
    }
}
