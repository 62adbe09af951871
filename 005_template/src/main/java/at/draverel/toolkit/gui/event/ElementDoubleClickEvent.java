/*
 * Sent after a double click on an element, once that element is focused; it carries no data.
 */
package at.draverel.toolkit.gui.event;

public class ElementDoubleClickEvent implements Event {
}
