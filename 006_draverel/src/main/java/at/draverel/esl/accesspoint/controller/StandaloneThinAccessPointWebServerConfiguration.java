/*
 * Holds the web service port of one controlled access point. startServer makes the given HTTP
 * server listen on that port, and createServiceAddress builds a service address from it with the
 * caller's SSL flag and IP.
 */
package at.draverel.esl.accesspoint.controller;

import at.draverel.esl.accesspoint.http.AccessPointHttpServer;
import at.draverel.esl.core.ServiceAddress;
import at.draverel.toolkit.http.WebserviceException;

/**
 * The web service of a controlled access point on a port of its own.
 */
public class StandaloneThinAccessPointWebServerConfiguration {

    private final int port;

    public StandaloneThinAccessPointWebServerConfiguration(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void startServer(AccessPointHttpServer httpServer) throws WebserviceException {
        httpServer.listen(port, false, 4, null, false);
    }

    public ServiceAddress createServiceAddress(boolean ssl, String ipAddress) {
        return new ServiceAddress(ssl, ipAddress, port);
    }
}
