/*
 * Builds a transparent panel with the label in the centre and a down-arrow button on the right. A
 * click on the label calls the default action, with the panel as source and an empty command.
 * Pressing the arrow shows the popup menu just below the label's left edge.
 */
package at.draverel.toolkit.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A toolbar button in two parts: the label runs the default action, the arrow beside it opens
 * the menu of the other choices.
 */
public class SplitButton extends JPanel {

	private static final long serialVersionUID = 1L;

	public SplitButton(final JLabel label, final ActionListener defaultAction, final JPopupMenu menu) {
		super(new BorderLayout());
		setOpaque(false);
		label.setBorder(BorderFactory.createEmptyBorder(3, 4, 3, 1));
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				defaultAction.actionPerformed(new ActionEvent(SplitButton.this, ActionEvent.ACTION_PERFORMED, ""));
			}
		});
		final JButton arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
		// The arrow is not focusable, so clicking it does not take keyboard focus.
		arrow.setFocusable(false);
		arrow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				menu.show(label, 0, label.getHeight());
			}
		});
		add(label, BorderLayout.CENTER);
		add(arrow, BorderLayout.EAST);
		// The tooltip is copied once here, so later changes to the label's tooltip are not shown
		// on the panel.
		setToolTipText(label.getToolTipText());
	}
}
