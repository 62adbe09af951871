package at.draverel.esl.accesspoint;

import at.draverel.esl.core.ServiceAddress;
import at.draverel.esl.core.accesspoint.AccessPointProtocol;

/**
 * The web service of an access point run by the access point controller: where it is reached, and
 * the thin access point behind it (no remote address when the controller does not know it).
 */
public class ThinAccessPointService implements AccessPointService {

    private final ServiceAddress localServiceAddress;
    private final ServiceAddress remoteServiceAddress;
    private final AccessPoint accessPoint;
    private final AccessPointDataListener dataListener;
    private final RequestQueue requestQueue;
    private final AccessPointProtocol protocol;

    public ThinAccessPointService(ServiceAddress localServiceAddress, ServiceAddress remoteServiceAddress, AccessPoint accessPoint,
            AccessPointDataListener dataListener, RequestQueue requestQueue, AccessPointProtocol protocol) {
        this.localServiceAddress = localServiceAddress;
        this.remoteServiceAddress = remoteServiceAddress;
        this.accessPoint = accessPoint;
        this.dataListener = dataListener;
        this.requestQueue = requestQueue;
        this.protocol = protocol;
    }

    @Override
    public String toString() {
        return String.format("%s access point %d at %s%s", protocol, accessPoint.getAccessPointId(), localServiceAddress,
                remoteServiceAddress != null ? " (thin access point " + remoteServiceAddress.getHost() + ":" + remoteServiceAddress.getPort() + ")" : "");
    }
}
