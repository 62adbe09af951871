/*
 * Holds the host name; the storage falls back to the local machine's name.
 */
package at.draverel.esl.admin.platform.config.network;

public class NetworkConfiguration {

    private final String hostName;

    public NetworkConfiguration(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
