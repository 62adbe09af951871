/*
 * Sent when the canvas's focused id changes; the new id is read from ViewState, not from the
 * event.
 */
package at.draverel.toolkit.gui.event;

public class ElementFocusChangedEvent implements Event {
}
