/*
 * Writes a connector list into a temporary plugin folder and builds a Level1Server from it through
 * ServerFactory and PluginLoader. It starts the server on a free port and waits for the listed
 * connector to report its run and, after shutdownService, its shutdown. The report goes through
 * static latches because the server creates the connector itself from its class name.
 */
package at.draverel.esl.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import at.draverel.esl.custom.ConnectorConfiguration;
import at.draverel.esl.custom.ESLConnector;
import at.draverel.esl.custom.ServerStartupSettings;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A connector named in a plugin folder's connector configuration runs with the service and is shut
 * down with it; a class that is not a connector is not started.
 */
class ConnectorPluginTest {

	/**
	 * Each latch starts at one, so a single countDown releases its await.
	 */
	static final CountDownLatch ran = new CountDownLatch(1);
	static final CountDownLatch shutDown = new CountDownLatch(1);

	/**
	 * Public and static, so it can be created by name without an instance of the enclosing test
	 * class.
	 */
	public static class CountingConnector implements ESLConnector {
		public void run() {
			ran.countDown();
		}

		public void cleanup(int priority) {
		}

		public void shutdown() {
			shutDown.countDown();
		}
	}

	public static class NoConnector implements Runnable {
		public void run() {
			throw new IllegalStateException("not a connector");
		}
	}

	@Test
	void connectorOfPluginFolderRunsAndStopsWithService(@TempDir Path dir) throws Throwable {
		Path plugins = Files.createDirectories(dir.resolve("plugins"));
		// Class.getName gives binary names, with '$' before the nested class name, one per line
		// after the header line.
		Files.writeString(plugins.resolve("test.connectors"), "# connectors\n" + CountingConnector.class.getName() + "\n" + NoConnector.class.getName() + "\n");
		int port;
		// Port 0 lets the system pick a free port; the socket is closed again before the server
		// binds that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ServerStartupSettings settings = new ServerStartupSettings(new ConnectorConfiguration("/xsl/server-level1.xsl"), 1, port, null, null, null, null);
		PluginLoader loader = new PluginLoader(new String[0], new String[] {plugins.toString()}, "ESL_TEST_NO_PLUGIN_PATH", dir.resolve("a").toString(),
				dir.resolve("b").toString());
		Level1Server server = new ServerFactory(settings).loadServer(ServerTest.databaseConfig(dir, "connectors").toFile(), loader, null);
		server.start(port, false);
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		server.shutdownService();
		assertTrue(shutDown.await(10, TimeUnit.SECONDS));
	}
}
