/*
 * Sent by the canvas on every mouse press, before the press is handled; it carries no data.
 */
package at.draverel.toolkit.gui.event;

public class CanvasFocusEvent implements Event {
}
