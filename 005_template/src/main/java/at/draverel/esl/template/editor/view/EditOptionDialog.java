/*
 * Lets the user edit an option's text in a modal dialog and insert XSL value-of references picked
 * from the template model's XML record tree. The caller constructs the dialog and calls show,
 * which blocks until the dialog closes, and then reads isCancelled, getOptionText or getResult.
 * The text area and the tree exist only after show has built them. OK stores 0 and Cancel stores
 * 1, while closing by Escape or the window frame leaves the result at -1, so only OK makes
 * getResult return an OptionChangeEvent.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.esl.template.editor.model.AbstractTemplateModel;
import at.draverel.esl.template.editor.model.XMLTreeEntry;
import at.draverel.toolkit.gui.DisplayableOption;
import at.draverel.esl.template.editor.controller.event.OptionChangeEvent;
import at.draverel.toolkit.tree.Path;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

public class EditOptionDialog {
	
	/**
	 * Format for an inserted reference: the %s receives the string form of the leaf entry's path,
	 * so a path a/b becomes <xsl:value-of select="a/b" />.
	 */
	private static final String XSL_VALUE_OF_TEXT = "<xsl:value-of select=\"%s\" />";
	
	private JFrame parent;
	private JDialog dialog;
	
	private JTextArea textArea;
	
	private final int fieldId;
	private final Path path;
	private final DisplayableOption option;
	/**
	 * Holds 0 after OK and 1 after Cancel, and stays -1 when show has not returned or the dialog
	 * was closed some other way; isCancelled treats anything but 0 as cancelled.
	 */
	private int result = -1;
	
	private final AbstractTemplateModel templateModel;
	private JTree tree;
	
	public EditOptionDialog(final JFrame parent, final int fieldId, final Path path, final DisplayableOption option, 
			final AbstractTemplateModel templateModel) {
		this.parent = parent;
		this.fieldId = fieldId;
		this.path = path;
		this.option = option;
		
		this.templateModel = templateModel;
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
		// Reset so that a reused instance closed by Escape does not report the OK of an earlier
		// run.
		this.result = -1;
		
		
		this.dialog = new JDialog(this.parent, "Edit property", true);
		this.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.dialog.setLayout(new BorderLayout());
		this.dialog.setResizable(false);
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBorder(BorderFactory.createTitledBorder("Text:"));
		final JPanel bottomPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel;
		
		buttonPanel = new JPanel(new FlowLayout());
		bottomPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		
		this.textArea = new JTextArea(10, 60);
		this.textArea.setText(this.option.getValue());
		panel.add(new JScrollPane(this.textArea), BorderLayout.CENTER);
		
		JPanel treePanel = new JPanel(new BorderLayout());
		treePanel.setBorder(BorderFactory.createTitledBorder("References:"));
		
		this.tree = new JTree();
		// The tree's root is hidden and root handles are shown, so the record root's children
		// appear as expandable top-level entries.
		this.tree.setModel(new DefaultTreeModel(this.templateModel.getXMLRecord().getRootTreeNode()));
		 
		this.tree.setRootVisible(false);
		this.tree.setShowsRootHandles(true);
		this.tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		this.tree.addMouseListener(new MouseListener() {
			@Override public void mouseReleased(MouseEvent e) {}
			@Override public void mousePressed(MouseEvent e) {}
			@Override public void mouseExited(MouseEvent e) {}
			@Override public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseClicked(MouseEvent e) {
	            // Only a left double-click inserts; getRowForLocation gives -1 for a click outside
	            // any row, and onAddCurrentTreeNode ignores that.
	            if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
	            	final int row = EditOptionDialog.this.tree.getRowForLocation(e.getX(), e.getY());
	            	onAddCurrentTreeNode(row);
	            }
			}
		});
		
		
		final JPanel treeButtonPanel = new JPanel(new FlowLayout());
		JButton insertReferenceButton = new JButton("Insert reference");
		insertReferenceButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				onInsertReferenceButton();		
			}
		});
		treeButtonPanel.add(insertReferenceButton);
		
		treePanel.add(treeButtonPanel, BorderLayout.SOUTH);
		
		treePanel.add(new JScrollPane(this.tree), BorderLayout.CENTER);
		
		bottomPanel.add(treePanel, BorderLayout.CENTER);
		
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
		this.dialog.add(bottomPanel, BorderLayout.SOUTH);
		// button now refers to OK, so OK becomes the root pane's default button.
		this.dialog.getRootPane().setDefaultButton(button);
		registerEscapeKeyAction();
		
		this.dialog.pack();
		this.dialog.setLocationRelativeTo(this.parent);
		// The dialog is modal, so this call blocks until close runs or the window is closed, and
		// result is read only after that.
		this.dialog.setVisible(true);
		
		return this.result;
	}
	
	
	private void registerEscapeKeyAction() {
		this.dialog.getRootPane().registerKeyboardAction(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
				
			}
			
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
	}
	
	protected void onInsertReferenceButton() {
		// The tree allows a single selection, so the first selected row is the only one; a null or
		// empty array means nothing is selected and nothing is inserted.
		final int[] selectedRows = this.tree.getSelectionRows();
		if (selectedRows != null && selectedRows.length > 0) {
			onAddCurrentTreeNode(selectedRows[0]);
		}
		
	}
	
	protected void onAddCurrentTreeNode(final int row) {
		if (row >= 0) {
			// Selecting the row first lets getLastSelectedPathComponent return its node, and it
			// also makes a double-clicked row the visible selection.
			this.tree.setSelectionRow(row);
			final XMLTreeEntry entry = (XMLTreeEntry)this.tree.getLastSelectedPathComponent();
			// Inner nodes are ignored; only leaf entries produce a reference.
			if (entry.isLeaf()) {
				//Register reference
				final int pos = this.textArea.getCaretPosition();
				// Inserts at the caret, and falls back to the start of the text if the position is
				// negative.
				this.textArea.insert(String.format(XSL_VALUE_OF_TEXT, entry.getPath()), pos >= 0 ? pos : 0);
			}
		}
	}
	
	//public interface
	public String getOptionText() {
		// The text area is created in show, so this must be called after show; it still holds the
		// text after the dialog is disposed.
		return this.textArea.getText();
	}
	
	public boolean isCancelled() {
		return this.result != 0;
	}
	
	public OptionChangeEvent getResult() {
		if (!isCancelled()) {
			// The event pairs the path and field id given to the constructor with the edited text.
			return new OptionChangeEvent(this.path, this.fieldId, getOptionText());
			
		}
		
		return null;
	}

}
