package at.draverel.toolkit.gui;

/**
 * What the design canvas shows: zoom, the offset of the image in the canvas, the focused (-1 for
 * none) and hovered element, and whether the user is dragging an element.
 */
public class ViewState {

	private float scale = 1.0f;
	private int viewX = 10;
	private int viewY = 10;
	private int elementFocused = -1;
	private int elementSlightlyFocused = -1;
	private boolean userEditing = false;

	public float getScale() {
		return scale;
	}

	/**
	 * Zoom never drops below 10%.
	 */
	public void setScale(float scale) {
		this.scale = Math.max(0.1f, scale);
	}

	public int getViewX() {
		return viewX;
	}

	public void setViewX(int viewX) {
		this.viewX = viewX;
	}

	public int getViewY() {
		return viewY;
	}

	public void setViewY(int viewY) {
		this.viewY = viewY;
	}

	public int getElementFocused() {
		return elementFocused;
	}

	public void setElementFocused(int elementFocused) {
		this.elementFocused = elementFocused;
	}

	public int getElementSlightlyFocused() {
		return elementSlightlyFocused;
	}

	public void setElementSlightlyFocused(int elementSlightlyFocused) {
		this.elementSlightlyFocused = elementSlightlyFocused;
	}

	public boolean isUserEditing() {
		return userEditing;
	}

	public void setUserEditing(boolean userEditing) {
		this.userEditing = userEditing;
	}
}
