package at.draverel.esl.server;

import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.custom.ESLConnector;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.esl.custom.impl.Level1Implementation;
import at.draverel.esl.persistence.DatasetException;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.Version;
import at.draverel.toolkit.http.WebserviceException;
import at.draverel.toolkit.http.WebserviceRequestHandler;
import at.draverel.toolkit.info.Info;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * The core service of service level 1: the database and the web service of {@link Level1Implementation},
 * data import and export.
 */
public class Level1Server {

	static ESLLogger logger = ESLLogger.getLogger(Level1Server.class);

	final Level1Implementation level1;
	private final ServerStartupSettings settings;
	private final ClassLoader classLoader;
	private final List<String> customWebservices = new ArrayList<String>();
	private final List<ESLConnector> connectors = new ArrayList<ESLConnector>();

	/**
	 * Opens the database and runs the maintenance the settings ask for.
	 */
	public Level1Server(File databaseConfigFile, ServerStartupSettings settings, ClassLoader classLoader, PlatformStorage platformStorage)
			throws InitializationException, DatasetException {
		this.settings = settings;
		this.classLoader = classLoader;
		if (settings.getNetworkInterfaces() != null && !settings.getNetworkInterfaces().isEmpty()) {
			logger.info("Network interfaces: %s", settings.getNetworkInterfaces());
		}
		this.level1 = new Level1Implementation(databaseConfigFile, settings);
	}

	/**
	 * Starts the scheduler and the web service on the given port, then each connector that the plugins'
	 * connector configurations name, in a thread of its own.
	 */
	public void start(int port, boolean ssl) throws InitializationException, WebserviceException, DatasetException {
		level1.start(port, ssl);
		for (String className : settings.getConnectorConfiguration().loadConnectorClassNames(classLoader, ESLConnector.class)) {
			try {
				ESLConnector connector = (ESLConnector) classLoader.loadClass(className).getDeclaredConstructor().newInstance();
				connectors.add(connector);
				new Thread(connector::run, className).start();
				logger.info("Connector %s started", className);
			} catch (ReflectiveOperationException exc) {
				throw new InitializationException(exc, "Could not create connector %s", className);
			}
		}
	}

	/**
	 * Adds the custom web services of the plugins (request handlers a plugin jar names in
	 * META-INF/services/at.draverel.toolkit.http.WebserviceRequestHandler) to the web service started on
	 * the same port.
	 */
	public void startJerseyServer(int port, boolean ssl) {
		for (WebserviceRequestHandler handler : ServiceLoader.load(WebserviceRequestHandler.class, classLoader)) {
			level1.registerRequestHandler(handler);
			customWebservices.add(handler.getClass().getName());
			logger.info("Custom web service %s on port %d%s", handler.getClass().getName(), port, ssl ? " (SSL)" : "");
		}
	}

	public void importData(File file) throws InitializationException, DatasetException {
		new DataExchange(level1).importData(file);
	}

	public void exportData(File file) throws InitializationException, DatasetException {
		new DataExchange(level1).exportData(file);
	}

	public void shutdownService() {
		for (ESLConnector connector : connectors) {
			connector.shutdown();
		}
		level1.shutdown();
	}

	public Version getVersion() throws Exception {
		return Info.load(Level1Server.class).getVersion();
	}

	public ServerStartupSettings getSettings() {
		return settings;
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}

	public List<String> getCustomWebservices() {
		return customWebservices;
	}
}
