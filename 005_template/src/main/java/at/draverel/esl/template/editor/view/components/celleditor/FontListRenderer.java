/*
 * Renders each combo box entry in the font it names, at the list's own font size, on top of the
 * base renderer's colours and text.
 */
package at.draverel.esl.template.editor.view.components.celleditor;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

/**
 * Shows each font name of a combo box in that font.
 */
public class FontListRenderer extends BasicComboBoxRenderer {

	private static final long serialVersionUID = 1L;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		if (value != null) {
			// An unknown family name still gives a Font, which Java maps to a fallback family.
			component.setFont(new Font(value.toString(), Font.PLAIN, list.getFont().getSize()));
		}
		return component;
	}
}
