/*
 * Renders an ONLINE cell, which is painted green, and then a cell with null status through the
 * same renderer instance. The second cell must take the table's own background and foreground
 * instead of the colours left from the first.
 */
package at.draverel.esl.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.draverel.esl.core.ConnectionStatus;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class ConnectionStatusTableCellRendererTest {

    @Test
    void cellWithoutStatusDoesNotKeepThePreviousColour() {
        JTable table = new JTable(2, 1);
        ConnectionStatusTableCellRenderer renderer = new ConnectionStatusTableCellRenderer();
        Component online = renderer.getTableCellRendererComponent(table, ConnectionStatus.ONLINE, false, false, 0, 0);
        assertEquals(new Color(91, 255, 91), online.getBackground());
        Component empty = renderer.getTableCellRendererComponent(table, null, false, false, 1, 0);
        assertEquals(table.getBackground(), empty.getBackground());
        assertEquals(table.getForeground(), empty.getForeground());
    }
}
