/*
 * Read-only settings: switches for thin and outbound modes, plus the access point controller's
 * address and port.
 */
package at.draverel.esl.accesspoint.tcp;

public interface TCPAccessPointSettings {

    boolean lancomUseTcpThinMode();

    boolean lancomUseTcpThinOutboundMode();

    boolean useThinMode();

    boolean accessPointsUseOutboundMode();

    String accessPointControllerAddress();

    int accessPointControllerPort();
}
