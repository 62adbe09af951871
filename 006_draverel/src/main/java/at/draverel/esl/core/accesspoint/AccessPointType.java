/*
 * Each access point kind carries the device name it is known by: AP_2010 takes its name from a
 * shared text constant, the other two have literal names.
 */
package at.draverel.esl.core.accesspoint;

import at.draverel.toolkit.tcp.thinap.TextConstants;

/**
 * Kind of access point device.
 */
public enum AccessPointType {
    AP_2010(TextConstants.AP_2010),
    LANCOM("LANCOM Thin Access Point"),
    SIMULATED("Simulated Access Point");

    private final String deviceName;

    AccessPointType(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
