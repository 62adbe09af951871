/*
 * Pairs the field id of the element to focus with a flag that says whether its view should also be
 * activated.
 */
package at.draverel.toolkit.gui.event;

public class FocusElementEvent implements Event {

	private final int fieldId;
	private final boolean activateView;

	public FocusElementEvent(int fieldId, boolean activateView) {
		this.fieldId = fieldId;
		this.activateView = activateView;
	}

	public int getFieldId() {
		return fieldId;
	}

	public boolean isActivateView() {
		return activateView;
	}
}
