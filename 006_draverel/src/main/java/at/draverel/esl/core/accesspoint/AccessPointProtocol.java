/*
 * The two protocol choices for access points, one over TCP and one over UDP.
 */
package at.draverel.esl.core.accesspoint;

public enum AccessPointProtocol {
    THIN_TCP, THIN_UDP
}
