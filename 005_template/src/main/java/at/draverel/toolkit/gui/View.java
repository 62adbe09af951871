package at.draverel.toolkit.gui;

import java.awt.Component;

/**
 * One tab of a ViewArea.
 */
public interface View {
	Component getComponent();

	String getTitle();
}
