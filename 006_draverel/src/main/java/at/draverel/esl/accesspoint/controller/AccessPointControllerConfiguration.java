package at.draverel.esl.accesspoint.controller;

/**
 * A thin access point as the controller's configuration file names it: its id, and the address
 * and UDP port it is reached at.
 */
public class AccessPointControllerConfiguration {

    private final int accessPointId;
    private final String address;
    private final int port;

    public AccessPointControllerConfiguration(int accessPointId, String address, int port) {
        this.accessPointId = accessPointId;
        this.address = address;
        this.port = port;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }
}
