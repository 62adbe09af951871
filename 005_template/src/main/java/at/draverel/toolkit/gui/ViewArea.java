/*
 * Keeps views as tabs of one tabbed pane and finds each tab by the view's component. Activation
 * and title updates do nothing for a view whose component is not in the pane.
 */
package at.draverel.toolkit.gui;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * Shows views as tabs, titled by View.getTitle().
 */
public class ViewArea {

	private final JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * @param scrollTabs true lets the tabs scroll in one row instead of wrapping
	 */
	public ViewArea(boolean scrollTabs) {
		tabbedPane.setTabLayoutPolicy(scrollTabs ? JTabbedPane.SCROLL_TAB_LAYOUT : JTabbedPane.WRAP_TAB_LAYOUT);
	}

	public void addView(View view) {
		// This check adds a view only once, so calling addView again for the same view does not
		// duplicate its tab.
		if (tabbedPane.indexOfComponent(view.getComponent()) < 0) {
			tabbedPane.addTab(view.getTitle(), view.getComponent());
		}
	}

	public void removeView(View view) {
		tabbedPane.remove(view.getComponent());
	}

	public void viewActivated(View view) {
		if (tabbedPane.indexOfComponent(view.getComponent()) >= 0) {
			tabbedPane.setSelectedComponent(view.getComponent());
		}
	}

	public void viewUpdated(View view) {
		int index = tabbedPane.indexOfComponent(view.getComponent());
		if (index >= 0) {
			tabbedPane.setTitleAt(index, view.getTitle());
		}
	}

	public Component getComponent() {
		return tabbedPane;
	}

	/**
	 * Returns null when no tab is selected.
	 */
	public Component getActivatedComponent() {
		return tabbedPane.getSelectedComponent();
	}
}
