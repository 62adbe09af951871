/*
 * Edits a rotation option in a modal dialog, using an integer text editor bounded 0 to 359 and a
 * slider over the same range, and keeps the two in step. show builds the dialog, shows it and
 * blocks until it closes; the caller then reads isCancelled, getOptionText or getResult. OK stores
 * 0 and Cancel stores 1, while Escape or the window close button leave -1, so only OK produces an
 * OptionChangeEvent.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.gui.editor.IntegerEditor;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.tree.Path;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EditRotationDialog {
	private JFrame parent;
	private JDialog dialog;
	
	private IntegerEditor editor;
	
	private final int fieldId;
	private final Path path;
	private final DisplayableOption option;
	private int result = -1;
	
	private JSlider slider;
	/**
	 * Set while one control is pushing its value into the other, so the update this triggers in
	 * the second control is not echoed back. Without it, a slider move would set the editor, and
	 * the editor's document events would set the slider again.
	 */
	private boolean changeInProgress = false;
	
	public EditRotationDialog(final JFrame parent, final int fieldId, final Path path, final DisplayableOption option) {
		this.parent = parent;
		this.fieldId = fieldId;
		this.path = path;
		this.option = option;

	}
	
	protected void onOkButton() {
		this.result = 0;
		close();
	}
	
	protected void onCancelButton() {
		this.result = 1;
		close();
	}

	
	private void close() {
		this.dialog.setVisible(false);
		this.dialog.dispose();
	}
	
	public int show() {
		this.result = -1;
		
		this.dialog = new JDialog(this.parent, "Edit rotation", true);
		this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.dialog.setLayout(new BorderLayout());
		this.dialog.setResizable(false);
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		final JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel;
		
		buttonPanel = new JPanel(new FlowLayout());
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		// The document listener added below forwards every insert, remove and attribute change in
		// the editor's text field to editorUpdated, so typing a value moves the slider.
		this.editor = new IntegerEditor(0, 359);
		this.editor.setCanBeNull(false);
		// Integer.valueOf throws NumberFormatException if the stored option is not an integer. The
		// slider below starts at this value.
		this.editor.setValue(Integer.valueOf(this.option.getValue()));
		
		((JTextField)this.editor.getEditorComponent()).setColumns(10);
		
		
		((JTextField)this.editor.getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				editorUpdated();
				
			}
			
			@Override
			public void insertUpdate(DocumentEvent e) {
				editorUpdated();
				
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				editorUpdated();
				
			}
		});
		
		
		panel.add(new JLabel("Rotation Value:"));
		panel.add(this.editor.getEditorComponent(), BorderLayout.CENTER);
		
		final JPanel sliderPanel = new JPanel(new BorderLayout());
		// The slider starts at the editor's value, or at 0 when the editor holds none.
		slider = new JSlider(JSlider.HORIZONTAL, 0, 359, this.editor.getValue() != null ? this.editor.getValue() : 0);
		slider.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent e) {
				// The update is skipped when the change came from editorUpdated, which holds the
				// flag at that moment.
				if (!EditRotationDialog.this.changeInProgress) {
					EditRotationDialog.this.changeInProgress = true;
					EditRotationDialog.this.editor.setValue(EditRotationDialog.this.slider.getValue());
					EditRotationDialog.this.changeInProgress = false;
				}
			}
		});
		
		slider.setMajorTickSpacing(90);
		slider.setMinorTickSpacing(10);
		slider.setPaintTicks(true);
		slider.setPaintLabels(true);
		// Labelled major ticks fall at 0, 90, 180 and 270 and minor ticks every 10; snapping
		// settles a dragged knob on a tick.
		slider.setSnapToTicks(true);
		sliderPanel.add(this.slider, BorderLayout.CENTER);
		
		JButton button = new JButton("Cancel");
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancelButton();
				
			}
		});
		buttonPanel.add(button);
		
		button = new JButton("OK");
		button.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onOkButton();
				
			}
		});
		buttonPanel.add(button);
		
		this.dialog.add(panel, BorderLayout.NORTH);
		this.dialog.add(sliderPanel, BorderLayout.CENTER);
		this.dialog.add(bottomPanel, BorderLayout.SOUTH);
		// button refers to OK at this point, so OK is the default button.
		this.dialog.getRootPane().setDefaultButton(button);
		
		registerEscapeKeyAction();
		
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(this.parent);
		this.dialog.setVisible(true);
		
		return this.result;
	}
	
	protected void editorUpdated() {
		// The flag set by the slider listener keeps the editor's own document events from writing
		// the value back to the slider.
		if (!this.changeInProgress) {
			this.changeInProgress = true;
			this.slider.setValue(this.editor.getValue());
			this.changeInProgress = false;
		}
		
	}

	private void registerEscapeKeyAction() {
		this.dialog.getRootPane().registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
				
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	
	//public interface
	public String getOptionText() {
		// Formats the editor's value as decimal text, so a rotation of 90 becomes "90".
		return String.valueOf(this.editor.getValue());
	}
	
	public boolean isCancelled() {
		return this.result != 0;
	}
	
	public OptionChangeEvent getResult() {
		if (!isCancelled()) {
			// The event pairs the constructor's path and field id with the rotation text.
			return new OptionChangeEvent(this.path, this.fieldId, getOptionText());
			
		}
		
		return null;
	}

}
