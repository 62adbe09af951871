/*
 * Adds and removes AccessPointEventListener instances that receive access point events.
 */
package at.draverel.esl.accesspoint;

public interface AccessPointEventNotifier {

    void registerAccessPointEventListener(AccessPointEventListener listener);

    void unregisterAccessPointEventListener(AccessPointEventListener listener);
}
