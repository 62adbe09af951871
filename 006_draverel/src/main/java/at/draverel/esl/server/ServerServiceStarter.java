/*
 * Apache Commons Daemon wrapper whose lifecycle methods do nothing. The static windowsService and
 * stop entry points run the server headless or end the JVM instead.
 */
package at.draverel.esl.server;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

/**
 * Service wrapper that starts <code>Server</code> as a Windows service.
 */
public class ServerServiceStarter implements Daemon {

    @Override
    public void destroy() {
    }

    @Override
    public void init(DaemonContext arg0) throws DaemonInitException, Exception {
    }

    @Override
    public void start() throws Exception {
    }

    @Override
    public void stop() throws Exception {
    }

    /**
     * Headless is forced before Server.main so that service runs never initialise a display.
     */
    public static void windowsService(String[] args) {
        System.setProperty("java.awt.headless", "true");
        Server.main(args);
    }

    public static void stop(String[] args) {
        // Exits with status 0, ending everything that Server.main started in this JVM.
        System.exit(0);
    }

}
