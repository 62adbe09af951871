/*
 * Immutable event carrying a relative scale factor as a float, fixed at construction.
 */
package at.draverel.toolkit.gui.event;

public class ScaleEvent implements Event {

	private final float relativeScale;

	public ScaleEvent(float relativeScale) {
		this.relativeScale = relativeScale;
	}

	public float getRelativeScale() {
		return relativeScale;
	}
}
