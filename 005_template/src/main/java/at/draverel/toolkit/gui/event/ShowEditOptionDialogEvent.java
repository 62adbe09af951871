/*
 * Event with no fields; dispatching its type is the entire signal.
 */
package at.draverel.toolkit.gui.event;

public class ShowEditOptionDialogEvent implements Event {
}
