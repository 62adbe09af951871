package at.draverel.esl.accesspoint.taskqueue;

import at.draverel.toolkit.Shutdownable;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

/**
 * Gives the current time cheaply: a background thread refreshes a shared DateTime every few
 * seconds, so readers get a value that is at most that old.
 */
public final class ImpreciseDateTimeProvider implements Shutdownable {

    private static volatile ImpreciseDateTimeProvider instance;

    private final ScheduledExecutorService executor;

    private volatile DateTime now = DateTime.now();

    private ImpreciseDateTimeProvider(int updateIntervalInSeconds) {
        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "ImpreciseDateTimeProvider");
            thread.setDaemon(true);
            return thread;
        });
        executor.scheduleAtFixedRate(() -> now = DateTime.now(), updateIntervalInSeconds, updateIntervalInSeconds, TimeUnit.SECONDS);
    }

    /**
     * Starts the provider once; later calls return the running one.
     */
    public static synchronized ImpreciseDateTimeProvider createAndStart(int updateIntervalInSeconds) {
        if (instance == null) {
            instance = new ImpreciseDateTimeProvider(Math.max(1, updateIntervalInSeconds));
        }
        return instance;
    }

    /**
     * Null until createAndStart was called.
     */
    public static ImpreciseDateTimeProvider getInstance() {
        return instance;
    }

    public DateTime getDateTime() {
        return now;
    }

    @Override
    public void shutdown() {
        executor.shutdownNow();
        synchronized (ImpreciseDateTimeProvider.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
