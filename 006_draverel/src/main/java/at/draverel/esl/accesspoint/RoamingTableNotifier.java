/*
 * Registers and unregisters roaming table listeners for change callbacks.
 */
package at.draverel.esl.accesspoint;

public interface RoamingTableNotifier {

    void registerRoamingTableListener(RoamingTableListener listener);

    void unregisterRoamingTableListener(RoamingTableListener listener);
}
