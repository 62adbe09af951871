/*
 * Builds a non-floating toolbar with first, previous, next and last buttons around a record
 * counter label, and forwards each press to the XMLRecordsView it was built for. That view reports
 * the current position back through updateViewIdentifier, which rewrites the label and enables
 * only the buttons that lead somewhere. All buttons start disabled, and the label reads "0/0"
 * until the first update.
 */
package at.draverel.esl.template.editor.view;

import at.draverel.toolkit.gui.IconUtils;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class XMLRecordNavigationPanel {

    private JButton leftButton;
    private JButton rightButton;
    private JButton lastButton;
    private JButton firstButton;
    private JPanel navigationPanel;
    private JLabel viewCounter;
    private final XMLRecordsView xmlRecordsView;

    public XMLRecordNavigationPanel(XMLRecordsView xmlRecordsView) {
        this.xmlRecordsView = xmlRecordsView;
        // A flow layout with zero gaps keeps the toolbar flush with the panel's edges.
        navigationPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JToolBar toolBar = new JToolBar();
        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        firstButton = new JButton(IconUtils.loadIcon("First"));
        // Not focusable, so a click leaves keyboard focus where it was; the other three buttons
        // are set up the same way.
        firstButton.setFocusable(false);
        firstButton.setOpaque(true);
        firstButton.setEnabled(false);
        firstButton.setToolTipText("Select first record");
        firstButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onFirstButton();
            }
        });
        toolBar.add(firstButton);

        leftButton = new JButton(IconUtils.loadIcon("Previous"));
        leftButton.setFocusable(false);
        leftButton.setOpaque(true);
        leftButton.setEnabled(false);
        leftButton.setToolTipText("Select previous record");
        leftButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLeftButton();
            }
        });
        toolBar.add(leftButton);

        viewCounter = new JLabel("0/0");
        toolBar.add(viewCounter);

        rightButton = new JButton(IconUtils.loadIcon("Next"));
        rightButton.setFocusable(false);
        rightButton.setOpaque(true);
        rightButton.setEnabled(false);
        rightButton.setToolTipText("Select next record");
        rightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onRightButton();
            }
        });
        toolBar.add(rightButton);

        lastButton = new JButton(IconUtils.loadIcon("Last"));
        lastButton.setFocusable(false);
        lastButton.setOpaque(true);
        lastButton.setEnabled(false);
        lastButton.setToolTipText("Select last record");
        lastButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                onLastButton();
            }
        });
        toolBar.add(lastButton);

        navigationPanel.add(toolBar);
    }

    protected void onLastButton() {
        xmlRecordsView.onLastButton();
    }

    protected void onRightButton() {
        xmlRecordsView.onRightButton();
    }

    protected void onLeftButton() {
        xmlRecordsView.onLeftButton();
    }

    protected void onFirstButton() {
        xmlRecordsView.onFirstButton();
    }

    /**
     * index is 1-based and 0 means no record; for example name "orders", index 2 and count 5 show
     * "orders (2/5)".
     */
    public void updateViewIdentifier(int index, int count, String name) {
        viewCounter.setText(String.format("%s (%d/%d)", name, index, count));
        updateButtons(index, count);
    }

    /**
     * The checks run in order. Index 0 disables all buttons. The last of several records enables
     * only first and previous, and the first of several enables only next and last. A single
     * record disables all, and any other position enables all. Example: with count 5, index 5
     * leaves first and previous on and index 3 turns all four on; count 1 with index 1 falls to
     * the single-record case.
     */
    private void updateButtons(int index, int count) {
        if(index == 0) {
            leftButton.setEnabled(false);
            rightButton.setEnabled(false);
            lastButton.setEnabled(false);
            firstButton.setEnabled(false);
        } else if(count > 1 && index == count ) {
            leftButton.setEnabled(true);
            rightButton.setEnabled(false);
            lastButton.setEnabled(false);
            firstButton.setEnabled(true);
        } else if(count > 1 && index == 1) {
            rightButton.setEnabled(true);
            leftButton.setEnabled(false);
            lastButton.setEnabled(true);
            firstButton.setEnabled(false);
        } else if(count == 1) {
            rightButton.setEnabled(false);
            leftButton.setEnabled(false);
            lastButton.setEnabled(false);
            firstButton.setEnabled(false);
        } else {
            rightButton.setEnabled(true);
            leftButton.setEnabled(true);
            lastButton.setEnabled(true);
            firstButton.setEnabled(true);
        }
    }

    /**
     * Callers add this panel to their layout; it wraps the toolbar.
     */
    public JPanel getComponent() {
        return navigationPanel;
    }

}
