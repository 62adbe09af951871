/*
 * Carries a roaming table for the access point to adopt, built by the web service from a posted
 * document and the sender's address.
 */
package at.draverel.esl.accesspoint.request;

import at.draverel.esl.roaming.InternalRoamingTable;

public class SetRoamingTableRequest {

    private final InternalRoamingTable roamingTable;

    public SetRoamingTableRequest(InternalRoamingTable roamingTable) {
        this.roamingTable = roamingTable;
    }

    public InternalRoamingTable getRoamingTable() {
        return roamingTable;
    }
}
