/*
 * Collects configuration files and turns the connector files into connector class names. Connector
 * files go into one list, and only that list is read by loadConnectorClassNames. Record, dataset
 * and rendering files go into a second list, which getConfigurationFiles appends after the
 * connector files. Each line of a connector file is trimmed and loaded through the given class
 * loader, and it is kept only if the class itself declares the requested interface.
 */
package at.draverel.esl.custom;

import at.draverel.toolkit.InitializationException;
import at.draverel.toolkit.file.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class ConnectorConfiguration {
	
	private final List<File> configurationFiles;
	private final List<File> pluginConfigurationFiles = new ArrayList<File>();
	
	public ConnectorConfiguration() {
		configurationFiles = new ArrayList<File>();
	}

	/**
	 * @param stylesheet classpath resource of the stylesheet for the service level; the service renders
	 *            nothing with it
	 */
	public ConnectorConfiguration(String stylesheet) {
		this();
	}

	/**
	 * The record, dataset and rendering adders share one list, so files keep their call order
	 * whatever their kind, and none of these adders filters out null.
	 */
	public void addRecordConfiguration(File file) {
		pluginConfigurationFiles.add(file);
	}

	public void addDatasetConfiguration(File file) {
		pluginConfigurationFiles.add(file);
	}

	public void addRenderingConfiguration(File file) {
		pluginConfigurationFiles.add(file);
	}

	/**
	 * All configuration files added, connector files first.
	 */
	public List<File> getConfigurationFiles() {
		// Builds a new list on each call, so callers may change the result without touching this
		// object.
		List<File> files = new ArrayList<File>(configurationFiles);
		files.addAll(pluginConfigurationFiles);
		return files;
	}
	
	/**
	 * Null is dropped here, so an optional file can be passed straight through.
	 */
	public void addConnectorConfiguration(final File configFile) {
		if (configFile != null) {
			configurationFiles.add(configFile);
		}
	}
	
	public Collection<String> loadConnectorClassNames(final ClassLoader classLoader, final Class<? extends ESLConnector> connectorType) throws InitializationException {
		final Collection<String> connectorClassNames = new LinkedList<String>();
		
		for (final File file : configurationFiles) {
			// A missing file is skipped without error, but any other failure stops the whole load.
			if (file.exists()) {
				try {
					for (final String line : FileUtils.readLines(file)) {
						// Only lines whose first character is '#' count as comments, because the
						// test runs before trimming. Every other line, blank ones included, goes
						// to loadClass, and a name that cannot be loaded aborts the load with
						// InitializationException.
						if (!line.startsWith("#") && (isConnector(classLoader, connectorType, line.trim()))) {
							connectorClassNames.add(line.trim());
						}
					}
				} catch (final ClassNotFoundException exc) {
					throw new InitializationException(exc, "Connector class not found");
				} catch (final IOException exc) {
					throw new InitializationException(exc, "Could not read configuration file '%s'", file.getAbsolutePath());
				} catch (final RuntimeException exc) {
					throw new InitializationException(exc, "Unknown error during connector loading");
				}
			}
		}
		return connectorClassNames;
	}

	@SuppressWarnings("unchecked")
	private boolean isConnector(final ClassLoader classLoader, final Class<? extends ESLConnector> connectorType, final String className) throws ClassNotFoundException {
		// The cast is unchecked and erased at run time, so loading a class that is not a connector
		// does not fail here; the interface test below decides.
		final Class<ESLConnector> type = (Class<ESLConnector>) classLoader.loadClass(className);
		// getInterfaces returns only the interfaces this class declares itself, so a class that
		// inherits connectorType through a superclass or a sub-interface is not accepted. The
		// identity test also needs both Class objects to come from the same loader.
		for (final Class<?> implementingInterface : type.getInterfaces()) {
			if (implementingInterface == connectorType) {
				return true;
			}
		}
		return false;
	}
}
