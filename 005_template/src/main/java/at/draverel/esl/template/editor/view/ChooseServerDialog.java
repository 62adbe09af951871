/*
 * Lets the user pick or type the address of a service in a modal dialog and reports whether a
 * usable address was applied. show() resets the result and builds the dialog; because the dialog
 * is modal, show() blocks until it closes and then returns 0 for an applied address or -1
 * otherwise. The known addresses live in one set that the list selection, the two remove buttons
 * and Apply all change, and callers read it back through getEntries after show(). getAddress turns
 * the editor text into a ServiceAddress, filling in a scheme and port when they are missing.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.gui.editor.ServiceAddressEditor;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChooseServerDialog {

    private JDialog dialog;
    private JFrame parent;
    /**
     * 0 after a successful apply, -1 otherwise; show() returns it and isCancelled tests it.
     */
    private int result;
    /**
     * Copied into a HashSet, so the caller's collection is left unchanged and duplicates collapse;
     * the list shows entries in the set's iteration order, not the caller's.
     */
    private Collection<ServiceAddress> permanentEntries;
    private ServiceAddressEditor serviceAddressTextField;

    public ChooseServerDialog(JFrame parent, Collection<ServiceAddress> permanentEntries) {
        result = -1;
        this.parent = parent;
        this.permanentEntries = new HashSet<ServiceAddress>(permanentEntries);
    }

    private void initDialog() {
        // Modal, so setVisible(true) at the end of this method blocks the caller of show() until
        // the dialog closes.
        dialog = new JDialog(parent, "Choose server", true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLayout(new BorderLayout());
        dialog.setResizable(false);
        final DefaultListModel listModel = new DefaultListModel();
        final JPanel buttonPanel = new JPanel(new FlowLayout());

        for (ServiceAddress serviceAddress : permanentEntries) {
            listModel.addElement(serviceAddress);
        }
        final JList list = new JList(listModel);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Clicks or keyboard moves copy the chosen address into the editor so Apply uses it; a
        // negative index means the selection was cleared, and the editor text is then left
        // unchanged.
        list.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                int selectedIndex = list.getSelectedIndex();
                if (selectedIndex >= 0) {
                    serviceAddressTextField.setValue(((ServiceAddress) list.getSelectedValue()).toString());
                }
            }
        });
        list.addMouseListener(new MouseListener() {
            @Override
            public void mouseReleased(MouseEvent e) {
            }

            @Override
            public void mousePressed(MouseEvent e) {
            }

            @Override
            public void mouseExited(MouseEvent e) {
            }

            @Override
            public void mouseEntered(MouseEvent e) {
            }

            // Only a left double-click applies. It copies the selection again, which matters when
            // the clicked item was already selected and no selection event fired.
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                    int selectedIndex = list.getSelectedIndex();
                    if (selectedIndex >= 0) {
                        serviceAddressTextField.setValue(((ServiceAddress) list.getSelectedValue()).toString());
                    }
                    onApplyButton();
                }
            }
        });

        JButton applyButton = new JButton("Apply");
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onApplyButton();
            }
        });
        buttonPanel.add(applyButton);

        JButton removeSelectedButton = new JButton("Remove");
        removeSelectedButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (list.getSelectedIndex() >= 0) {
                    // The list model's remove returns the removed element, which is then taken out
                    // of the set as well, keeping list and set in step.
                    permanentEntries.remove(((DefaultListModel) list.getModel()).remove(list.getSelectedIndex()));
                }
            }
        });
        buttonPanel.add(removeSelectedButton);

        JButton clearAllButton = new JButton("Remove all");
        clearAllButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Empties both the list and the set, so getEntries returns an empty collection
                // afterwards.
                listModel.removeAllElements();
                permanentEntries.clear();
            }
        });
        buttonPanel.add(clearAllButton);

        JPanel bottomPanel = new JPanel(new BorderLayout());
        serviceAddressTextField = new ServiceAddressEditor();
        bottomPanel.add(serviceAddressTextField.getEditorComponent(), BorderLayout.CENTER);
        bottomPanel.add(buttonPanel, BorderLayout.SOUTH);

        dialog.add(new JScrollPane(list), BorderLayout.CENTER);
        dialog.add(bottomPanel, BorderLayout.SOUTH);
        registerEscapeKeyAction();

        // Enter triggers Apply through the default button.
        dialog.getRootPane().setDefaultButton(applyButton);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    private void registerEscapeKeyAction() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * With validation errors the dialog stays open. Otherwise it closes even when parsing fails;
     * in that case nothing is added to the set and the result stays -1.
     */
    protected void onApplyButton() {
        serviceAddressTextField.validate();
        if (!serviceAddressTextField.hasErrors()) {
            try {
                permanentEntries.add(getAddress());
                result = 0;
            } catch (MalformedURLException e) {
                result = -1;
            }
            close();
        }
    }

    public boolean isCancelled() {
        return result != 0;
    }

    public ServiceAddress getAddress() throws MalformedURLException {
        String address = serviceAddressTextField.getValue();
        if (!address.startsWith("http://") && !address.startsWith("https://")) {
            address = "http://" + address;
        }
        URL url = new URL(address);
        if (url.getPort() == -1) {
            // The position after "://" plus the authority length points just past the host, where
            // the port is inserted.
            int hostEnd = address.indexOf("://") + 3 + url.getAuthority().length();
            address = address.substring(0, hostEnd) + ":8000" + address.substring(hostEnd);
        }
        return ServiceAddress.fromString(address);
    }

    /**
     * Returns the live set, including the additions and removals made in the dialog.
     */
    public Collection<ServiceAddress> getEntries() {
        return permanentEntries;
    }

    /**
     * Builds a fresh dialog on each call and returns only after the modal dialog has closed.
     */
    public int show() {
        result = -1;
        initDialog();
        return result;
    }

    private void close() {
        dialog.setVisible(false);
        dialog.dispose();
    }
}
