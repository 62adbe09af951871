package at.draverel.toolkit;

/**
 * A shutdown hook thread that shuts the given components down in the order given.
 */
public class ShutdownableShutdownHook extends Thread {

	private final Shutdownable[] shutdownables;

	public ShutdownableShutdownHook(Shutdownable... shutdownables) {
		super("shutdown-hook");
		this.shutdownables = shutdownables;
	}

	@Override
	public void run() {
		for (Shutdownable shutdownable : shutdownables) {
			try {
				shutdownable.shutdown();
			} catch (RuntimeException exc) {
				exc.printStackTrace();
			}
		}
	}
}
