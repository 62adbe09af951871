/*
 * Collects every regular file from a fixed order of folders (driver folders, plugin folders, the
 * folders in the environment variable, then the custom and custom web service folders) and keeps
 * them in that order. Jar files among them also become the URLs of one class loader, built once in
 * the constructor. The suffix getters filter the stored file list anew on each call, so the first
 * folder listed wins wherever only one file is taken.
 */
package at.draverel.esl.server;

import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Finds the plugins of the service: jar files (put on the plugin class loader) and configuration files
 * ("*.connectors", "*.records", "*.datasets", "*.rendering") in the driver, plugin and custom folders and
 * in the folders listed in an environment variable.
 */
public class PluginLoader {

	static ESLLogger logger = ESLLogger.getLogger(PluginLoader.class);

	private final List<File> files = new ArrayList<File>();
	private final ClassLoader classLoader;

	public PluginLoader(String[] driverDirectories, String[] pluginDirectories, String environmentVariable, String customDirectory,
			String customWebserviceDirectory) {
		// The order built here is the search order: a file from a driver folder comes before one
		// from a custom folder with the same suffix.
		List<String> directories = new ArrayList<String>(Arrays.asList(driverDirectories));
		directories.addAll(Arrays.asList(pluginDirectories));
		String environmentPath = System.getenv(environmentVariable);
		if (StringUtils.isNotBlank(environmentPath)) {
			// Several folders can be named in one variable, separated by the platform path
			// separator, for example ";" on Windows and ":" elsewhere.
			directories.addAll(Arrays.asList(StringUtils.split(environmentPath, File.pathSeparator)));
		}
		directories.add(customDirectory);
		directories.add(customWebserviceDirectory);

		List<URL> jars = new ArrayList<URL>();
		for (String directory : directories) {
			// A folder that does not exist or is not a directory gives null here and is skipped
			// without a message.
			File[] content = new File(directory).listFiles();
			if (content == null) {
				continue;
			}
			// listFiles returns no defined order, so sorting by path makes the file order, and
			// thus the chosen rendering file, the same on every start.
			Arrays.sort(content);
			for (File file : content) {
				if (file.isFile()) {
					files.add(file);
					if (file.getName().endsWith(".jar")) {
						try {
							jars.add(file.toURI().toURL());
							logger.info("Plugin %s", file.getPath());
						} catch (MalformedURLException exc) {
							logger.warn("Skipping plugin %s: %s", file, exc.getMessage());
						}
					}
				}
			}
		}
		// The parent is the loader of this class, so plugin classes resolve the service's own
		// classes through it.
		classLoader = new URLClassLoader(jars.toArray(new URL[0]), PluginLoader.class.getClassLoader());
	}

	private List<File> getFiles(String suffix) {
		List<File> result = new ArrayList<File>();
		for (File file : files) {
			if (file.getName().endsWith(suffix)) {
				result.add(file);
			}
		}
		return result;
	}

	public List<File> getConnectorConfigurationFiles() {
		return getFiles(".connectors");
	}

	public List<File> getRecordsConfigurationFiles() {
		return getFiles(".records");
	}

	public List<File> getDatasetsConfigurationFiles() {
		return getFiles(".datasets");
	}

	public boolean hasRenderingEnginePlugin() {
		return !getFiles(".rendering").isEmpty();
	}

	public File getRenderingEngineFile() {
		// Call only after hasRenderingEnginePlugin returns true: with no ".rendering" file, get(0)
		// throws IndexOutOfBoundsException.
		return getFiles(".rendering").get(0);
	}

	public ClassLoader getClassLoader() {
		return classLoader;
	}
}
