/*
 * Lets label event listeners be registered with, and unregistered from, whatever delivers label
 * events.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.core.LabelEventListener;

public interface LabelEventNotifier {

    void registerLabelEventListener(LabelEventListener listener);

    void unregisterLabelEventListener(LabelEventListener listener);
}
