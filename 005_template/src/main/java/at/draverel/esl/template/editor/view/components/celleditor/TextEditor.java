/*
 * A table cell editor that shows a borderless text field with a "..." button beside it. A finished
 * edit becomes an OptionChangeEvent for the option at optionPath and fieldId. The button runs an
 * optional EditorActionListener, which reports its result back through notifyActionResult so the
 * text lands in the field. Stopping the edit then sends whatever the field holds, and
 * triggerAction runs the same action without a click.
 */
package at.draverel.esl.template.editor.view.components.celleditor;

import at.draverel.esl.template.editor.view.components.celleditor.actions.EditorActionListener;
import at.draverel.esl.template.editor.view.components.celleditor.actions.EditorResultListener;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.toolkit.gui.event.EventDispatcher;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.tree.Path;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

public class TextEditor extends AbstractCellEditor implements TableCellEditor, EditorResultListener {

    private final DisplayableOption option;
    private JTextField textField;
    private JPanel panel;
    private JButton button;
    private int fieldId;
    private Path optionPath;
    private EditorActionListener actionListener;

    public TextEditor(TableModel tableModel, int row, int col, final EventDispatcher eventDispatcher, int fieldId, DisplayableOption option, final Path optionPath,
                      EditorActionListener actionListener) {
        this.fieldId = fieldId;
        this.option = option;
        this.optionPath = optionPath;
        this.actionListener = actionListener;

        // The change is sent only when editing stops, and it is read from the text field at that
        // moment, so text typed there or placed by an action result is what gets dispatched;
        // cancelling sends nothing.
        this.addCellEditorListener(new CellEditorListener() {
            @Override
            public void editingStopped(ChangeEvent event) {
                OptionChangeEvent oce = new OptionChangeEvent(TextEditor.this.optionPath, TextEditor.this.fieldId, textField.getText());
                eventDispatcher.dispatchEvent(oce);

            }

            @Override
            public void editingCanceled(ChangeEvent event) {
            }
        });

        panel = new JPanel(new BorderLayout());
        textField = new JTextField();
        textField.setBorder(null);
        textField.setText(option.getValue());
        panel.add(textField, BorderLayout.CENTER);
        button = new JButton("...");
        button.setMargin(new Insets(1, 1, 1, 1));
        // Without an action listener the button is still shown but does nothing when pressed.
        if (actionListener != null) {
            actionListener.setResultListener(this);
            button.addActionListener(actionListener);
        }
        panel.add(button, BorderLayout.EAST);
    }

    /**
     * Returns the option's stored value, not the field text; the edited text reaches the model
     * only through the event sent on stop.
     */
    @Override
    public Object getCellEditorValue() {
        return option.getValue();
    }

    @Override
    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // Each time editing starts, the field is reset to the option's current value, dropping any
        // text left from an earlier edit.
        textField.setText(option.getValue());
        return panel;
    }

    @Override
    public void notifyActionResult(final String resultText) {
        // Queued on the Swing event thread so the field is only changed there, whichever thread
        // reports the result.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                textField.setText(resultText);
            }
        });
    }

    public void triggerAction() {
        if (actionListener != null) {
            // Passes a null event, which works because the action listeners in this package never
            // read their event argument.
            actionListener.actionPerformed(null);
        }
    }

}
