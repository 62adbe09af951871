package at.draverel.esl.accesspoint.controller;

import at.draverel.toolkit.InitializationException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;

/**
 * A thin access point the controller runs an access point for: its id, where it is reached, and
 * the web service of the access point. The id must be positive and the port a UDP port; the
 * address is looked up at once when resolveAddress is set.
 */
public class ThinAccessPointConfiguration {

    private final int accessPointId;
    private final StandaloneThinAccessPointWebServerConfiguration serverConfiguration;
    private final String remoteAddress;
    private final int remotePort;

    public ThinAccessPointConfiguration(int accessPointId, StandaloneThinAccessPointWebServerConfiguration serverConfiguration, String remoteAddress,
            int remotePort, boolean resolveAddress) throws InitializationException {
        if (accessPointId <= 0) {
            throw new InitializationException("Invalid access point id %d", accessPointId);
        }
        if (StringUtils.isBlank(remoteAddress)) {
            throw new InitializationException("No address for access point %d", accessPointId);
        }
        if (remotePort <= 0 || remotePort > 0xFFFF) {
            throw new InitializationException("Invalid port %d for access point %d", remotePort, accessPointId);
        }
        if (resolveAddress) {
            try {
                InetAddress.getByName(remoteAddress.trim());
            } catch (UnknownHostException exc) {
                throw new InitializationException(exc, "Unknown address %s of access point %d", remoteAddress, accessPointId);
            }
        }
        this.accessPointId = accessPointId;
        this.serverConfiguration = serverConfiguration;
        this.remoteAddress = remoteAddress.trim();
        this.remotePort = remotePort;
    }

    public int getAccessPointId() {
        return accessPointId;
    }

    public StandaloneThinAccessPointWebServerConfiguration getServerConfiguration() {
        return serverConfiguration;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }
}
