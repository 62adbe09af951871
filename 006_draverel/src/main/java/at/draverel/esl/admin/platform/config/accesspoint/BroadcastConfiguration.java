package at.draverel.esl.admin.platform.config.accesspoint;

/**
 * UDP broadcast of the access point's service status, so servers in the network can find it.
 */
public class BroadcastConfiguration {

    private final boolean enabled;
    private final String address;
    private final int port;
    private final int intervalInSeconds;

    public BroadcastConfiguration(boolean enabled, String address, int port, int intervalInSeconds) {
        this.enabled = enabled;
        this.address = address;
        this.port = port;
        this.intervalInSeconds = intervalInSeconds;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public int getIntervalInSeconds() {
        return intervalInSeconds;
    }
}
