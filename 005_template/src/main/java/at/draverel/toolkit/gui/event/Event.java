package at.draverel.toolkit.gui.event;

/**
 * Marker for everything sent through an EventDispatcher.
 */
public interface Event {
}
