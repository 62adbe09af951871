/*
 * A modal dialog with a 16-column grid of toggle buttons, one per defined code point of the
 * Unicode block chosen in the combo box. Clicking a button stores its code point in selected and
 * shows its decimal entity, hex code and name. Insert, Enter or a double click copies a code point
 * into unicode and hides the dialog; Cancel or Escape store null instead. Because the dialog is
 * modal, showDialog blocks until the dialog is hidden, after which hasResult and getUnicode report
 * the choice.
 */
package at.draverel.toolkit.text.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;

/**
 * Lets the user pick one character from a few Unicode blocks. A double click or "Insert" takes
 * the selected one, Escape or "Cancel" takes none.
 */
public class SymbolDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private static final String[] BLOCK_NAMES = { "Latin-1 Supplement", "Latin Extended-A", "General Punctuation", "Currency Symbols",
			"Letterlike Symbols", "Arrows", "Mathematical Operators", "Geometric Shapes", "Miscellaneous Symbols" };
	/**
	 * Each pair is an inclusive first and last code point, index-aligned with BLOCK_NAMES; the
	 * combo box index selects both.
	 */
	private static final int[][] BLOCKS = { { 0xA0, 0xFF }, { 0x100, 0x17F }, { 0x2010, 0x205E }, { 0x20A0, 0x20C0 }, { 0x2100, 0x214F },
			{ 0x2190, 0x21FF }, { 0x2200, 0x22FF }, { 0x25A0, 0x25FF }, { 0x2600, 0x26FF } };

	private final JPanel grid = new JPanel(new GridLayout(0, 16, 1, 1));
	private final JLabel codeLabel = new JLabel(" ");
	/**
	 * selected follows the toggled button and is reset on every block change; unicode holds only
	 * the finished result.
	 */
	private Integer selected;
	private Integer unicode;

	public SymbolDialog(JFrame parent) {
		super(parent, "Insert symbol", true);
		final JComboBox<String> blocks = new JComboBox<String>(BLOCK_NAMES);
		blocks.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				fillGrid(BLOCKS[blocks.getSelectedIndex()]);
			}
		});
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(blocks);
		top.add(codeLabel);
		JButton insert = new JButton("Insert");
		insert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(selected);
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				finish(null);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(insert);
		buttons.add(cancel);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(grid), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter triggers Insert; with nothing toggled, finish(null) leaves hasResult false.
		getRootPane().setDefaultButton(insert);
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
		getRootPane().getActionMap().put("cancel", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				finish(null);
			}
		});
		fillGrid(BLOCKS[0]);
		setSize(620, 420);
	}

	private void fillGrid(int[] block) {
		grid.removeAll();
		ButtonGroup group = new ButtonGroup();
		selected = null;
		codeLabel.setText(" ");
		for (int code = block[0]; code <= block[1]; code++) {
			// Undefined code points get no button, so the grid can have fewer cells than the
			// block's range.
			if (!Character.isDefined(code)) {
				continue;
			}
			final int c = code;
			final JToggleButton button = new JToggleButton(new String(Character.toChars(code)));
			button.setFont(button.getFont().deriveFont(Font.PLAIN, 16f));
			button.setMargin(new Insets(1, 1, 1, 1));
			button.setToolTipText(String.format("&#%d; %s", code, Character.getName(code)));
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					selected = c;
					codeLabel.setText(String.format("&#%d;  U+%04X  %s", c, c, Character.getName(c)));
				}
			});
			button.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					// The first click of a double click has already set selected through the
					// action listener; the second click finishes with this code point directly.
					if (e.getClickCount() == 2) {
						finish(c);
					}
				}
			});
			// The ButtonGroup keeps at most one symbol toggled at a time.
			group.add(button);
			grid.add(button);
		}
		grid.revalidate();
		grid.repaint();
	}

	private void finish(Integer result) {
		unicode = result;
		setVisible(false);
	}

	/**
	 * Shows the dialog over the parent and returns when the user closed it.
	 */
	public void showDialog(JFrame parent) {
		// Cleared first so that a dialog closed without finish, such as through the window's close
		// box, reports no result.
		unicode = null;
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	public boolean hasResult() {
		return unicode != null;
	}

	public Integer getUnicode() {
		return unicode;
	}
}
