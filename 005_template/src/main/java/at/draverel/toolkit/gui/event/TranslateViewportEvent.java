/*
 * Immutable event carrying a relative x and y offset as whole numbers; both are set once in the
 * constructor and only read afterwards.
 */
package at.draverel.toolkit.gui.event;

public class TranslateViewportEvent implements Event {

	private final int relativeX;
	private final int relativeY;

	public TranslateViewportEvent(int relativeX, int relativeY) {
		this.relativeX = relativeX;
		this.relativeY = relativeY;
	}

	public int getRelativeX() {
		return relativeX;
	}

	public int getRelativeY() {
		return relativeY;
	}
}
