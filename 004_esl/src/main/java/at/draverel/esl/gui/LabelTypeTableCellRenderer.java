package at.draverel.esl.gui;

/**
 * Shows the value's text centered; empty for none.
 */
public class LabelTypeTableCellRenderer extends StatusTableCellRenderer {
}
