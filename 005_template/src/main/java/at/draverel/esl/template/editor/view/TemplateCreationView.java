/*
 * Builds and shows a modal dialog for creating a template. The left side lists the template kinds;
 * the right side shows the chosen kind's description and, only for dynamic kinds, one checkbox per
 * distinct positive label display size. Choosing a kind enables Create. Create closes the dialog
 * and hands the kind, together with the whole size-to-checkbox map, to the controller. Cancel,
 * Escape and the window close button only dispose the dialog. Because the modal dialog is made
 * visible at the end of the constructor, the constructor returns only after the dialog is hidden.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.core.labeltype.LabelType;
import at.draverel.esl.template.editor.controller.TemplateCreationController;
import at.draverel.esl.template.editor.model.TemplateEditorTemplate;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TemplateCreationView {

    private final JDialog dialog;
    private final TemplateCreationController controller;

    private JList templateList;
    private JLabel descriptionLabel;
    /**
     * Keyed by display size; Dimension compares by width and height, so label types of the same
     * size share one checkbox.
     */
    private Map<Dimension, JCheckBox> labelTypes;
    private JButton createButton;
    private JPanel checkBoxPanel;

    public TemplateCreationView(JFrame parentFrame, TemplateCreationController controller) {
        this.controller = controller;
        dialog = new JDialog(parentFrame, "New Template", true);
        dialog.setLayout(new BorderLayout());
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        // Create Choice list view
        JPanel leftPanel = new JPanel(new BorderLayout());
        templateList = new JList(TemplateEditorTemplate.values());
        templateList.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // createButton is assigned further down; this listener first runs when the
                // selection is set at the end of the constructor, by which time the button exists.
                createButton.setEnabled(templateList.getSelectedIndex() >= 0);
                updateDetailView();
            }
        });
        leftPanel.add(templateList, BorderLayout.CENTER);

        //Create Detail view for Templates
        JPanel rightPanel = new JPanel(new BorderLayout());
        descriptionLabel = new JLabel();
        rightPanel.add(descriptionLabel, BorderLayout.NORTH);
        //Empty panel which holds all checkboxes for label types
        checkBoxPanel = new JPanel(new FlowLayout());
        labelTypes = new HashMap<Dimension, JCheckBox>();
        // Example: two types of 200 x 100 and one of width 0 yield a single checkbox, labelled
        // "200 x 100". Boxes are added in the order of LabelType.values(), not in map order.
        for(LabelType labelType : LabelType.values()) {
            Dimension dimension =  new Dimension(labelType.getDisplayWidth(), labelType.getDisplayHeight());
            if(!labelTypes.containsKey(dimension) && dimension.width > 0 && dimension.height > 0) {
                JCheckBox checkBox = new JCheckBox(String.format("%d x %d", dimension.width, dimension.height));
                checkBoxPanel.add(checkBox);
                labelTypes.put(dimension, checkBox);
            }
        }
        // Hidden until a dynamic template is selected.
        checkBoxPanel.setVisible(false);
        rightPanel.add(checkBoxPanel, BorderLayout.CENTER);

        // Add Create/Cancel buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        createButton = new JButton("Create");
        createButton.setEnabled(false);
        createButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCreateButton();
            }
        });
        buttonPanel.add(createButton);
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancelButton();
            }
        });
        buttonPanel.add(cancelButton);
        dialog.add(buttonPanel, BorderLayout.SOUTH);

        //Add list and detail view to panel
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel);
        dialog.add(splitPane, BorderLayout.CENTER);
        //Finalize dialog and show it.
        dialog.setPreferredSize(new Dimension(400, 300));
        dialog.setResizable(false);
        // Pressing Enter triggers Create.
        dialog.getRootPane().setDefaultButton(createButton);
        registerEscapeKeyAction();
        dialog.pack();
        dialog.setLocationRelativeTo(parentFrame);
        // Selecting the first entry before showing fires the listener, which enables Create and
        // fills the detail view; on an empty list nothing is selected and Create stays disabled.
        templateList.setSelectedIndex(0);
        dialog.setVisible(true);
    }

    /**
     * The selected value is read now; the labels are updated later on the event thread.
     */
    protected void updateDetailView() {
        if(templateList.getSelectedIndex() >= 0) {
            final TemplateEditorTemplate template = (TemplateEditorTemplate)templateList.getSelectedValue();
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    descriptionLabel.setText(template.getDescription());
                    if(template.isDynamic()) {
                        checkBoxPanel.setVisible(true);
                    } else {
                        checkBoxPanel.setVisible(false);
                    }
                }
            });
        }
    }

    protected void onCancelButton() {
        dialog.setVisible(false);
        dialog.dispose();
    }

    /**
     * The dialog is disposed before the controller runs; the checkboxes in the map keep their
     * ticked state after disposal.
     */
    protected void onCreateButton() {
        if(templateList.getSelectedIndex() >= 0) {
            dialog.setVisible(false);
            dialog.dispose();
            controller.createTemplate((TemplateEditorTemplate)templateList.getSelectedValue(), labelTypes);
        }
    }

    /**
     * Escape closes the dialog like Cancel, wherever focus is inside the window.
     */
    private void registerEscapeKeyAction() {
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
		        dialog.dispose();
			}
		},KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
}
