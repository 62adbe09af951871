/*
 * Lets update task listeners be registered and unregistered again.
 */
package at.draverel.esl.core;

public interface UpdateTaskNotifier {

    void registerUpdateTaskListener(UpdateTaskListener listener);

    void unregisterUpdateTaskListener(UpdateTaskListener listener);
}
