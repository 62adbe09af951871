/*
 * Builds the server by reflection: loadServer first adds every connector, record and dataset
 * configuration file reported by the plugin loader, plus the rendering-engine file when there is
 * one, to the startup settings' connector configuration. It then loads the class named for the
 * configured service level through the plugin loader's class loader and calls its four-argument
 * constructor. getServerClassNameForServiceLevel turns a level number into a class name, and
 * getDefaultServiceLevel probes levels 3 down to 1 to find the highest one present. Exceptions
 * thrown inside the server constructor reach the caller unwrapped, while reflection failures
 * become InitializationException.
 */
package at.draverel.esl.server;

import at.draverel.esl.admin.platform.config.storage.PlatformStorage;
import at.draverel.esl.custom.ServerStartupSettings;
import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
	This class loads a specific server implementation class, instantiate it and returns it.
	The specific server class chosen depends on the supplied startup parameters.
 */
public class ServerFactory {
	
	static ESLLogger logger = ESLLogger.getLogger(ServerFactory.class);
	
	/**
	 * loadServer adds configuration files to this object and then hands it to the created server.
	 */
	private final ServerStartupSettings serverStartupSettings;
	
	public ServerFactory(ServerStartupSettings settings) {
		this.serverStartupSettings = settings;
	}
	
	public Level1Server loadServer(File databaseConfigFile) throws Throwable {
		// Uses a PluginLoader built from fixed folder names and an environment variable name, and
		// passes null as platform storage, so the server constructor receives null there.
		return loadServer(databaseConfigFile, new PluginLoader(new String[] {"drivers"}, new String[] {"plugins"}, "ESL_PLUGIN_PATH", "../custom", "../custom-webservice"), null);
	}
	
	@SuppressWarnings("unchecked")
	public Level1Server loadServer(File databaseConfigFile, PluginLoader pluginLoader, PlatformStorage platformStorage) throws Throwable {
		try {
			
			// The files must be added before construction, because the server gets the settings
			// through its constructor.
			for(File connectorConfigurationFile : pluginLoader.getConnectorConfigurationFiles()) {
				this.serverStartupSettings.getConnectorConfiguration().addConnectorConfiguration(connectorConfigurationFile);
			}
			
			for(File connectorConfigurationFile : pluginLoader.getRecordsConfigurationFiles()) {
				this.serverStartupSettings.getConnectorConfiguration().addRecordConfiguration(connectorConfigurationFile);
			}

            for(File connectorConfigurationFile : pluginLoader.getDatasetsConfigurationFiles()) {
                this.serverStartupSettings.getConnectorConfiguration().addDatasetConfiguration(connectorConfigurationFile);
            }

			if(pluginLoader.hasRenderingEnginePlugin()) {
				this.serverStartupSettings.getConnectorConfiguration().addRenderingConfiguration(pluginLoader.getRenderingEngineFile());
			}
			
			ClassLoader loader = pluginLoader.getClassLoader();
			
			String serverClassName = getServerClassNameForServiceLevel(this.serverStartupSettings.getServiceLevel());
			// Loading through the plugin loader's class loader lets server classes supplied by
			// plugins be found; the cast is unchecked.
			Class<? extends Level1Server> serverClass = (Class<Level1Server>)loader.loadClass(serverClassName);
			
			// The server class needs a public constructor taking exactly (File,
			// ServerStartupSettings, ClassLoader, PlatformStorage) in this order, else
			// NoSuchMethodException ends up as an InitializationException.
			Constructor<? extends Level1Server> constructor = serverClass.getConstructor(File.class, ServerStartupSettings.class, ClassLoader.class, PlatformStorage.class);
			Level1Server server = constructor.newInstance(databaseConfigFile, this.serverStartupSettings, loader, platformStorage);
			
			return server;			
			
		} catch (InvocationTargetException exc) {
			// Unwraps the reflection wrapper so callers see the constructor's own exception, which
			// is why the method declares Throwable.
			throw exc.getCause();
		} catch (InstantiationException exc) {
			throw new InitializationException(exc);
		} catch (ClassNotFoundException exc) {
			throw new InitializationException(exc);
		} catch (SecurityException exc) {
			throw new InitializationException(exc);
		} catch (NoSuchMethodException exc) {
			throw new InitializationException(exc);
		} catch (IllegalArgumentException exc) {
			throw new InitializationException(exc);
		} catch (IllegalAccessException exc) {
			throw new InitializationException(exc);
		}
	}
	
	/**
	 * Gets the class name for the server class that implements a specific server level.
	 */
	public static String getServerClassNameForServiceLevel(int serviceLevel) {
		// For example, 2 gives "at.draverel.esl.server.Level2Server".
		return String.format("at.draverel.esl.server.Level%dServer", serviceLevel);
	}
	
	/**
	 * Gets the most current server level for which a proper implementation class exists.
	 */
	public static int getDefaultServiceLevel() {	
		// Counts down so the highest existing level wins: if Level3Server is absent but
		// Level2Server exists, one debug line is logged and 2 is returned. Class.forName here uses
		// this class's own loader, not a plugin loader.
		for(int i = 3; i >= 1; i--) {
			try {
				String serverClassName = getServerClassNameForServiceLevel(i);
				Class.forName(serverClassName);
				return i;
			} catch(ClassNotFoundException exc) {
				logger.debug("Class for server level %d not found", i);
			}			
		}
		
		// Reached only when no probed class was found, and 1 is returned anyway.
		return 1;
	}
	
}
