/*
 * Shows a modal configuration dialog with a single design-mode checkbox, set from the caller's
 * current value. Because the dialog is modal and made visible inside the constructor, the
 * constructor blocks until the user closes it. Save dispatches an EnableDesignViewEvent carrying
 * the checkbox state and closes the dialog. Escape or the window's close button closes it without
 * dispatching anything.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.controller.event.EnableDesignViewEvent;
import at.draverel.toolkit.gui.SpringUtilities;
import at.draverel.toolkit.gui.event.EventDispatcher;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SpringLayout;

public class ConfigurationView {

    private JPanel mainPanel;

    private JDialog dialog;
    private JCheckBox enableDesign;
    /**
     * The only output of this view goes through the dispatcher; nothing is returned to the caller.
     */
    private final EventDispatcher dispatcher;

    public ConfigurationView(EventDispatcher dispatcher, JFrame parentFrame, boolean designViewEnabled) {
        this.dispatcher = dispatcher;
        dialog = new JDialog(parentFrame, "Configuration", true);
        dialog.setLayout(new BorderLayout());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        mainPanel = new JPanel(new SpringLayout());
        enableDesign = new JCheckBox("Enable Design Mode", designViewEnabled);
        mainPanel.add(enableDesign);
        SpringUtilities.makeCompactGrid(mainPanel, 1, 1, 5, 5, 5, 5);
        dialog.add(mainPanel, BorderLayout.NORTH);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSaveButton();
            }
        });
        buttonPanel.add(saveButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        dialog.setPreferredSize(new Dimension(300, 150));
        dialog.setResizable(false);
        // Enter saves through the default button.
        dialog.getRootPane().setDefaultButton(saveButton);
        registerEscapeKeyAction();

        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        dialog.setVisible(true);
    }

    /**
     * Closing here dispatches no event, so a changed checkbox is discarded.
     */
    private void registerEscapeKeyAction() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    /**
     * The event carries the checkbox state whether or not the user changed it.
     */
    protected void onSaveButton() {
        dispatcher.dispatchEvent(new EnableDesignViewEvent(enableDesign.isSelected()));
        dialog.dispose();
    }
}
