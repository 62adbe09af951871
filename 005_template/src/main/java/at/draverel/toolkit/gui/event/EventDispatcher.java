package at.draverel.toolkit.gui.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to every registered listener at once, on the caller's thread, so a listener
 * may dispatch further events from inside onEvent and find them handled on return.
 */
public class EventDispatcher {

	private final List<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	public void registerEventListener(EventListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void dispatchEvent(Event event) {
		for (EventListener listener : listeners) {
			listener.onEvent(event);
		}
	}
}
