/*
 * Callback that receives an InternalRoamingTable through roamingTableChanged.
 */
package at.draverel.esl.accesspoint;

import at.draverel.esl.roaming.InternalRoamingTable;

public interface RoamingTableListener {

    void roamingTableChanged(InternalRoamingTable roamingTable);
}
