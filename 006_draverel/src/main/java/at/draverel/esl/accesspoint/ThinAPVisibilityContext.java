package at.draverel.esl.accesspoint;

import at.draverel.esl.accesspoint.tcp.TCPAccessPointSettings;

/**
 * How a service status shows the thin access point side: the daemon display and the TCP settings
 * the access point started with.
 */
public class ThinAPVisibilityContext {

    private final CommDaemonStatusDisplay daemonStatusDisplay;
    private final TCPAccessPointSettings initialTcpApSettings;

    public ThinAPVisibilityContext(CommDaemonStatusDisplay daemonStatusDisplay, TCPAccessPointSettings initialTcpApSettings) {
        this.daemonStatusDisplay = daemonStatusDisplay;
        this.initialTcpApSettings = initialTcpApSettings;
    }

    public CommDaemonStatusDisplay getDaemonStatusDisplay() {
        return daemonStatusDisplay;
    }

    public TCPAccessPointSettings getInitialTcpApSettings() {
        return initialTcpApSettings;
    }
}
