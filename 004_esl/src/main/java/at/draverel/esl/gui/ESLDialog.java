/*
 * A JDialog that puts the small application icon on every instance. The icon is loaded once when
 * the class is first used.
 */
package at.draverel.esl.gui;

import at.draverel.toolkit.gui.IconUtils;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;

public class ESLDialog extends JDialog {

	public static final ImageIcon ESL_ICON = IconUtils.loadImageIcon("imagotag-small");
	
	public ESLDialog() {
		super();
		setIconImage(ESL_ICON.getImage());
	}

	public ESLDialog(final JFrame owner, final String title, final boolean modal) {
		super(owner, title, modal);
		setIconImage(ESL_ICON.getImage());
	}

	public ESLDialog(final Window owner, final String title, final boolean modal) {
		// The Window constructor maps the flag to application-modal or modeless.
		super(owner, title, modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		setIconImage(ESL_ICON.getImage());
	}
}
