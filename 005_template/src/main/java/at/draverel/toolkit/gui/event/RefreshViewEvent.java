/*
 * Event with no data; its type alone is the whole message.
 */
package at.draverel.toolkit.gui.event;

public class RefreshViewEvent implements Event {
}
