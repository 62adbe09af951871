package at.draverel.toolkit.gui;

import at.draverel.toolkit.log.ESLLogger;

import java.awt.Component;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class GUIUtils {

    private static final ESLLogger logger = ESLLogger.getLogger(GUIUtils.class);

    private GUIUtils() {
    }

    /**
     * Uses the platform's look and feel; if it cannot be set, Swing's default stays.
     */
    public static void setSystemLookAndFeel() {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception exc) {
            logger.warn("Could not set the system look and feel (%s)", exc.getMessage());
        }
    }

    /**
     * Runs the listener when Escape is pressed anywhere in the dialog.
     */
    public static void addEscapeListener(JDialog dialog, ActionListener listener) {
        dialog.getRootPane().registerKeyboardAction(listener, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public static void issueNotificationPopup(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * A combo box of the choices with the given value selected (also when it is not a choice).
     */
    public static JComboBox<String> getComboBox(List<String> choices, String selectedValue) {
        JComboBox<String> comboBox = new JComboBox<>(choices.toArray(new String[0]));
        if (selectedValue != null && !choices.contains(selectedValue)) {
            comboBox.addItem(selectedValue);
        }
        comboBox.setSelectedItem(selectedValue);
        return comboBox;
    }
}
