/*
 * Receives every event an EventDispatcher dispatches, on the dispatching thread.
 */
package at.draverel.toolkit.gui.event;

public interface EventListener {
	void onEvent(Event event);
}
