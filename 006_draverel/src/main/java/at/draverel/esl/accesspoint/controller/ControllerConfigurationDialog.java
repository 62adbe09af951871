/*
 * Modal Swing dialog that collects the id, address and UDP port of one thin access point and
 * passes the result to the controller GUI. showDialog fills the fields, remembers a model index
 * and shows the dialog. The OK handler checks the input, hides the dialog and then calls
 * addConfiguration or updateConfiguration on the GUI, chosen by that index. Cancel only hides the
 * dialog, so nothing reaches the GUI.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.admin.platform.config.accesspoint.ThinAPConfiguration;
import at.draverel.esl.gui.ESLDialog;
import at.draverel.esl.gui.ESLFrame;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Asks for the id, address and UDP port of a thin access point, to add it (no configuration) or to
 * change the configuration at the given model index.
 */
public class ControllerConfigurationDialog extends ESLDialog {

    private static final long serialVersionUID = 1L;

    private final AccessPointControllerGUI gui;
    private final JTextField idField = new JTextField(12);
    private final JTextField addressField = new JTextField(12);
    private final JTextField portField = new JTextField(12);
    /**
     * Row being edited in the GUI's model, set by each showDialog call; a negative value marks a
     * new entry.
     */
    private int modelIndex;

    public ControllerConfigurationDialog(ESLFrame frame, AccessPointControllerGUI gui) {
        super(frame, "Access Point", true);
        this.gui = gui;
        JPanel fields = new JPanel(new GridLayout(3, 2, 6, 6));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Access Point ID:"));
        fields.add(idField);
        fields.add(new JLabel("Address:"));
        fields.add(addressField);
        fields.add(new JLabel("Port:"));
        fields.add(portField);
        JButton okButton = new JButton("OK");
        okButton.addActionListener(event -> onOk());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(event -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(okButton);
        buttons.add(cancelButton);
        setLayout(new BorderLayout());
        add(fields, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // Pressing Enter in any field triggers the OK handler.
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
    }

    /**
     * A null configuration gives empty id and address fields and the default thin AP port. Because
     * the dialog is modal, setVisible(true) blocks until OK or Cancel hides it.
     */
    public void showDialog(AccessPointControllerConfiguration configuration, int modelIndex) {
        this.modelIndex = modelIndex;
        setTitle(configuration == null ? "Add Access Point" : "Edit Access Point");
        idField.setText(configuration == null ? "" : String.valueOf(configuration.getAccessPointId()));
        addressField.setText(configuration == null ? "" : configuration.getAddress());
        portField.setText(String.valueOf(configuration == null ? ThinAPConfiguration.THINAP_DEFAULT_PORT : configuration.getPort()));
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
    }

    private void onOk() {
        int id;
        int port;
        try {
            // Both values are trimmed, so surrounding spaces are accepted; no range is checked
            // here.
            id = Integer.parseInt(idField.getText().trim());
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException exc) {
            JOptionPane.showMessageDialog(this, "Access point id and port must be numbers", "Invalid entry", JOptionPane.WARNING_MESSAGE);
            // Returning keeps the dialog open with the entered text, so the user can correct it.
            return;
        }
        String address = addressField.getText().trim();
        if (address.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Please enter the address of the access point", "Invalid entry", JOptionPane.WARNING_MESSAGE);
            return;
        }
        // The modal dialog is hidden before the GUI acts on the new entry.
        setVisible(false);
        AccessPointControllerConfiguration configuration = new AccessPointControllerConfiguration(id, address, port);
        // Example: showDialog(null, -1) ends in addConfiguration, while showDialog(entry, 3) ends
        // in updateConfiguration with index 3.
        if (modelIndex < 0) {
            gui.addConfiguration(configuration);
        } else {
            gui.updateConfiguration(configuration, modelIndex);
        }
    }
}
