/*
 * Declares the command line options with jopt-simple, parses the arguments once in the constructor
 * and answers later questions from the parsed set. A "--help" prints the application name, version
 * and option list, then exits the process before any other check. Options that take a value carry
 * their defaults, so the number getters always return a value; the file and address getters return
 * null when their option is absent. The three maintenance flags are bundled into one
 * DatabaseMaintenanceOptions object.
 */
package at.draverel.esl.server;

import at.draverel.esl.persistence.maintenance.CompressType;
import at.draverel.esl.persistence.maintenance.DatabaseMaintenanceOptions;
import at.draverel.toolkit.info.Info;

import java.io.File;
import java.io.IOException;
import java.util.List;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;
import joptsimple.util.EnumConverter;
import joptsimple.util.RegexMatcher;

/**
 * Command line options of the core service. "--help" prints them and ends the program.
 */
public class ServerOptionParser {

	/**
	 * Used as the default of "--port".
	 */
	public static final int DEFAULT_LISTEN_PORT = 8001;

	private final OptionSet options;
	private final OptionSpec<Integer> serviceLevel;
	private final OptionSpec<Integer> listenPort;
	private final OptionSpec<Void> ssl;
	private final OptionSpec<File> databaseConfigFile;
	private final OptionSpec<File> importFile;
	private final OptionSpec<File> exportFile;
	private final OptionSpec<String> networkInterfaces;
	private final OptionSpec<String> bindAddress;
	private final OptionSpec<Void> shutdownService;
	private final OptionSpec<Void> cleanupDatabase;
	private final OptionSpec<CompressType> compressDatabase;

	public ServerOptionParser(String[] args, Info info, String applicationName, int defaultServiceLevel) throws OptionException {
		OptionParser parser = new OptionParser();
		// Marked as a help option so the parser does not insist on other option rules when it is
		// given.
		OptionSpec<Void> help = parser.accepts("help", "print this help and exit").forHelp();
		serviceLevel = parser.accepts("service-level", "service integration level").withRequiredArg().ofType(Integer.class)
				.defaultsTo(defaultServiceLevel);
		listenPort = parser.accepts("port", "listen port of the web service").withRequiredArg().ofType(Integer.class)
				.defaultsTo(DEFAULT_LISTEN_PORT);
		ssl = parser.accepts("ssl", "serve HTTPS (key store from -Djavax.net.ssl.keyStore)");
		databaseConfigFile = parser.accepts("database-config", "properties file with the database settings").withRequiredArg()
				.ofType(File.class);
		importFile = parser.accepts("import", "import a CSV file (or an export archive) into the database").withRequiredArg()
				.ofType(File.class);
		exportFile = parser.accepts("export", "export the database into an archive and stop").withRequiredArg().ofType(File.class);
		networkInterfaces = parser.accepts("network-interface", "network interface to use (repeatable)").withRequiredArg();
		bindAddress = parser.accepts("bind-address", "address the web service listens on").withRequiredArg();
		shutdownService = parser.accepts("shutdown-service", "open (and set up) the database, then stop");
		cleanupDatabase = parser.accepts("cleanup-database", "clean up old database records, then stop");
		// The value is optional: "--compress-database" alone gives INPLACE; a given value is
		// converted to a CompressType constant.
		compressDatabase = parser.accepts("compress-database", "compress the database (inplace or full), then stop")
				.withOptionalArg().withValuesConvertedBy(new EnumConverter<CompressType>(CompressType.class) {
				}).defaultsTo(CompressType.INPLACE);
		// No word may stand outside the options: the pattern matches none, so converting one fails.
		OptionSpec<String> strayWords = parser.nonOptions().withValuesConvertedBy(RegexMatcher.regex("(?!)"));

		// Unknown options, a missing required value or a non-number for "--port" make parse throw
		// an OptionException to the caller.
		options = parser.parse(args);
		if (options.has(help)) {
			System.out.println(String.format("%s %s", applicationName, info.getVersion()));
			try {
				parser.printHelpOn(System.out);
			} catch (IOException exc) {
				throw new IllegalStateException(exc);
			}
			// Ends the whole process here, so code after the constructor never runs with "--help".
			System.exit(0);
		}
		// Values are converted only when asked for, so this call is what makes any stray word
		// throw an OptionException.
		options.valuesOf(strayWords);
	}

	public int getServiceLevel() {
		// Never null: without "--service-level" the default given to the constructor is returned.
		return options.valueOf(serviceLevel);
	}

	public int getListenPort() {
		return options.valueOf(listenPort);
	}

	public boolean isSsl() {
		return options.has(ssl);
	}

	public File getDatabaseConfigFile() {
		return options.valueOf(databaseConfigFile);
	}

	public File getImportFile() {
		return options.valueOf(importFile);
	}

	public File getExportFile() {
		return options.valueOf(exportFile);
	}

	public List<String> getNetworkInterfaces() {
		// Empty when the option is absent; one entry per repetition, in command line order.
		return options.valuesOf(networkInterfaces);
	}

	public String getBindAddress() {
		return options.valueOf(bindAddress);
	}

	/**
	 * The compress value is null when the option is absent, which is how
	 * DatabaseMaintenanceOptions is told not to compress.
	 */
	public DatabaseMaintenanceOptions createDatabaseMaintenanceOptions() {
		return new DatabaseMaintenanceOptions(options.has(shutdownService), options.has(cleanupDatabase),
				options.has(compressDatabase) ? options.valueOf(compressDatabase) : null);
	}
}
