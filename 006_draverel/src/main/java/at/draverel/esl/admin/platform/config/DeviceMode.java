/*
 * Device kinds the system attributes can carry; access point is the only one.
 */
package at.draverel.esl.admin.platform.config;

public enum DeviceMode {
    ACCESSPOINT
}
