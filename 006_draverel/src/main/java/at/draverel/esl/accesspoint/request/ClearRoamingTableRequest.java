package at.draverel.esl.accesspoint.request;

/**
 * Asks the access point to drop its roaming table.
 */
public class ClearRoamingTableRequest {
}
