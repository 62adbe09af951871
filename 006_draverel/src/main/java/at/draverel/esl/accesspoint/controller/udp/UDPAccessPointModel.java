package at.draverel.esl.accesspoint.controller.udp;

import at.draverel.esl.accesspoint.UDPAccessPoint;
import at.draverel.esl.accesspoint.controller.AccessPointModel;

/**
 * The UDP access points a controller has started.
 */
public class UDPAccessPointModel extends AccessPointModel<UDPAccessPoint> {
}
