/*
 * Builds and shows a modal About dialog entirely inside the constructor. Because the dialog is
 * modal, the constructor returns only after the user closes it. One listener that disposes the
 * dialog is shared by the OK button and the Escape key, and OK is the default button, so Enter
 * closes the dialog too. The logo is optional: if the resource is absent, the dialog simply has no
 * top image.
 */
package at.draverel.esl.gui;

import at.draverel.toolkit.Version;
import at.draverel.toolkit.gui.GUIUtils;
import at.draverel.toolkit.image.BufferedImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class AboutDialog {
	
	private static final String COMPANY_LOGO =  "/images/imagotag.png";

	public AboutDialog(final JFrame parentFrame, final String applicationName, final Version version) throws IOException, URISyntaxException {
		final JDialog dialog = new ESLDialog(parentFrame, "About " + applicationName, true);
		dialog.setLayout(new BorderLayout());
		dialog.setResizable(false);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.getContentPane().setBackground(Color.WHITE);
		
		// The same listener object serves the button and the Escape registration, so both close
		// the dialog the same way.
		final ActionListener closeListener = new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				dialog.dispose();
			}
		};

		final JButton okButton = new JButton("OK");
		okButton.setFocusable(false);
		okButton.addActionListener(closeListener);

		final JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(okButton);
		
		GUIUtils.addEscapeListener(dialog, closeListener);
		
		final JPanel infoPanel = new JPanel(new FlowLayout());
		infoPanel.setBackground(Color.WHITE);
		infoPanel.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
		// %d needs getBuild to return an integer type; any other type makes String.format throw.
		infoPanel.add(new JLabel(String.format("%s, Version %s (Build %d)", applicationName, version, version.getBuild())));
		
		final InputStream logoStream = AboutDialog.class.getResourceAsStream(COMPANY_LOGO);
		if (logoStream != null) {
			final BufferedImage logo;
			// The stream is closed in finally even when ImageIO.read throws.
			try {
				logo = ImageIO.read(logoStream);
			} finally {
				logoStream.close();
			}
			final BufferedImagePanel imagePanel = new BufferedImagePanel(logo, 1.0, 10, Color.WHITE);
			dialog.add(imagePanel, BorderLayout.NORTH);
		}
		dialog.add(infoPanel, BorderLayout.CENTER);
		dialog.add(buttonPanel, BorderLayout.SOUTH);
		
		dialog.getRootPane().setDefaultButton(okButton);
		
		// pack must run before setLocationRelativeTo so that centering uses the final size, and
		// setVisible comes last because it blocks until the dialog is closed.
		dialog.pack();
		dialog.setLocationRelativeTo(parentFrame);
		dialog.setVisible(true);
	}
}
