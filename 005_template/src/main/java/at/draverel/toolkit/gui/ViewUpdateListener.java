/*
 * Callbacks for when a view's content changes, when it should be shown, and when it is emptied.
 */
package at.draverel.toolkit.gui;

public interface ViewUpdateListener {
	void viewUpdated(View view);

	void viewActivated(View view);

	void viewCleared(View view);
}
