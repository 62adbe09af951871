package at.draverel.toolkit;

/**
 * A component that holds resources (threads, sockets, files) and releases them on shutdown.
 */
public interface Shutdownable {

	void shutdown();
}
