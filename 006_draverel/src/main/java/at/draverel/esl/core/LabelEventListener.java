/*
 * Callbacks for events that labels report and for event confirmations.
 */
package at.draverel.esl.core;

import at.draverel.esl.wireless.Address;

public interface LabelEventListener {

    void receivedLabelEvent(LabelEvent labelEvent);

    void receivedEventConfirm(Address labelAddress);
}
