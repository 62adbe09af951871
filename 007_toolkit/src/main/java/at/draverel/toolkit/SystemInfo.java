/*
 * Reads Java and OS facts from system properties and the Runtime, and writes them to the log as
 * one info line.
 */
package at.draverel.toolkit;

import at.draverel.toolkit.log.ESLLogger;

/**
 * Facts about the running Java system, for the log and for status pages.
 */
public class SystemInfo {

	private static final ESLLogger logger = ESLLogger.getLogger(SystemInfo.class);

	public String getJavaRuntimeVersion() {
		return System.getProperty("java.runtime.version");
	}

	public void log() {
		Runtime runtime = Runtime.getRuntime();
		// Max memory is shown in whole MiB, rounded down, and a missing property prints as null.
		logger.info("Java %s (%s), %s %s (%s), %d processors, max memory %d MB", getJavaRuntimeVersion(),
				System.getProperty("java.vendor"), System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch"), runtime.availableProcessors(), ConversionUtils.toMegaByte(runtime.maxMemory()));
	}
}
