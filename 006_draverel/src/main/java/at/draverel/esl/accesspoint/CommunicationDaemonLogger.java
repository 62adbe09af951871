/*
 * Collects the communication daemon's log output. start binds a server socket on the loopback
 * address and runs an accept loop on a daemon thread. Each accepted connection gets its own daemon
 * thread, which logs lines until the peer closes. shutdown closes the server socket, which ends
 * the accept loop. Calling shutdown before start, or twice, does nothing.
 */
package at.draverel.esl.accesspoint;

import at.draverel.toolkit.Shutdownable;
import at.draverel.toolkit.log.ESLLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Takes the log output of the communication daemon: it listens on the given loopback port and
 * writes every line a daemon sends into this program's log.
 */
public class CommunicationDaemonLogger implements Shutdownable {

    private static final ESLLogger logger = ESLLogger.getLogger(CommunicationDaemonLogger.class);

    private final int port;

    private volatile ServerSocket serverSocket;

    public CommunicationDaemonLogger(int port) {
        this.port = port;
    }

    public void start() {
        try {
            // Bound to loopback with a backlog of 5, so only connections from this host are
            // accepted.
            serverSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        } catch (IOException exc) {
            logger.warn("Could not listen for communication daemon log output on port %d (%s)", port, exc.getMessage());
            // On failure the warning is the only effect; no thread starts and daemon output is not
            // collected.
            return;
        }
        Thread acceptor = new Thread(this::acceptLoop, "CommunicationDaemonLogger");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        ServerSocket server = serverSocket;
        // Once shutdown closes the socket, accept throws and isClosed ends the loop.
        while (server != null && !server.isClosed()) {
            try {
                Socket socket = server.accept();
                // Named after the remote port so that concurrent connections can be told apart.
                Thread reader = new Thread(() -> readLines(socket), "CommunicationDaemonLog-" + socket.getPort());
                reader.setDaemon(true);
                reader.start();
            } catch (IOException exc) {
                // closed by shutdown
            }
        }
    }

    private void readLines(Socket socket) {
        // The try-with-resources closes the socket when the stream ends or fails.
        try (Socket s = socket; BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                logger.info("[daemon] %s", line);
            }
        } catch (IOException exc) {
            logger.debug("Daemon log connection ended: %s", exc.getMessage());
        }
    }

    @Override
    public void shutdown() {
        ServerSocket server = serverSocket;
        // Cleared before closing, so a second shutdown finds null and skips the close.
        serverSocket = null;
        if (server != null) {
            try {
                server.close();
            } catch (IOException exc) {
                logger.logExceptionIfDebugEnabled(exc);
            }
        }
    }
}
