/*
 * Lets wakeup listeners be registered and unregistered again.
 */
package at.draverel.esl.core;

public interface WakeupNotifier {

    void registerWakeupListener(WakeupListener listener);

    void unregisterWakeupListener(WakeupListener listener);
}
