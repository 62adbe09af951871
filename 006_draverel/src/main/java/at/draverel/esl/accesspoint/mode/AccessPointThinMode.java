/*
 * Names the two thin modes, TCP and UDP, that AccessPointMode's factory methods accept.
 */
package at.draverel.esl.accesspoint.mode;

public enum AccessPointThinMode {
    TCP, UDP
}
