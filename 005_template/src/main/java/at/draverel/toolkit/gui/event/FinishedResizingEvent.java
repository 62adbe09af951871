/*
 * Sent on mouse release after a real drag of a canvas element; it carries no data.
 */
package at.draverel.toolkit.gui.event;

public class FinishedResizingEvent implements Event {
}
