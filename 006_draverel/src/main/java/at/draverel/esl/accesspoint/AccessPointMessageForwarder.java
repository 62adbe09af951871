package at.draverel.esl.accesspoint;

/**
 * Sends the slot traffic of a UDP access point to its thin access point, as datagrams.
 */
public interface AccessPointMessageForwarder extends AccessPointConnectionManager {
}
