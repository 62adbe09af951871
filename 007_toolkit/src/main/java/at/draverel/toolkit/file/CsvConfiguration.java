/*
 * Loads import settings from a properties configuration into immutable fields, filling defaults
 * for absent keys, and checks them once in the constructor. FTP connection settings are read only
 * when the source is FTP; otherwise they are null and the port is -1. Subclasses add their own
 * settings and extend the text dump through the abstract toString hook.
 */
package at.draverel.toolkit.file;

import at.draverel.toolkit.InitializationException;

import java.io.File;
import java.util.regex.Pattern;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Configuration for record importers
 */
public abstract class CsvConfiguration {

	public static enum ImportSource {
		FTP, FILE;
	}

	public static enum ImportFileFormat {
		CSV, XML;
	}

	// Configuration attributes

	private final ImportSource importSource;
	private final ImportFileFormat importFileFormat;
	private final String importDirectory;
	private final Pattern importFilePattern;
	private final File conversionStylesheet;
	private final boolean deleteFileAfterImport;
	private final boolean moveFileAfterImport;
	private final String moveDirectory;
	private final boolean writeImportReport;
	private final String delimiter;
	private final String charset;
	private final boolean skipHeaderLine;
	private final Integer reloadSeconds;

	// FTP settings

	private final String ftpHost;
	private final int ftpPort;
	private final String ftpLogin;
	private final String ftpPassword;

	public CsvConfiguration(PropertiesConfiguration configuration) throws InitializationException {
		// Values are upper-cased before the enum lookup, so ftp selects FTP; an unknown value
		// makes valueOf throw IllegalArgumentException rather than InitializationException.
		importSource = ImportSource.valueOf(configuration.getString("source", ImportSource.FILE.toString()).toUpperCase());
		importFileFormat = ImportFileFormat.valueOf(configuration.getString("format", ImportFileFormat.CSV.toString())
				.toUpperCase());
		importDirectory = configuration.getString("directory");
		// A missing or empty filePattern becomes null, which validation then rejects.
		importFilePattern = getPattern(configuration.getString("filePattern"));
		// Always resolved, though only XML input uses it; the default config/import.xsl is
		// relative to the working directory.
		conversionStylesheet = new File(configuration.getString("conversionStylesheet", "config/import.xsl"));
		deleteFileAfterImport = configuration.getBoolean("deleteFileAfterImport", false);
		moveFileAfterImport = configuration.getBoolean("moveFileAfterImport", false);
		moveDirectory = configuration.getString("moveDirectory");
		writeImportReport = configuration.getBoolean("writeImportReport", false);
		delimiter = configuration.getString("delimiter", ";");
		charset = configuration.getString("charset", "UTF-8");
		skipHeaderLine = configuration.getBoolean("skipHeaderLine", false);
		// Defaults to 10; validation rejects zero and negative values.
		reloadSeconds = configuration.getInteger("reloadSeconds", 10);

		// FTP settings
		if (importSource == ImportSource.FTP) {
			ftpHost = configuration.getString("ftpHost", null);
			// Defaults to 21, the standard FTP control port, when ftpPort is absent.
			ftpPort = configuration.getInt("ftpPort", 21);
			// Login and password stay null when not set; the FTP importer then skips the login
			// step.
			ftpLogin = configuration.getString("ftpLogin", null);
			ftpPassword = configuration.getString("ftpPassword", null);
		} else {
			ftpHost = null;
			ftpPort = -1;
			ftpLogin = null;
			ftpPassword = null;
		}

		// Runs after every field is assigned, so the checks see final values; a failure aborts
		// construction.
		validateConfiguration();
	}

	/**
	 * Checks the rules that hold for every subclass: a file pattern is present, an FTP source has
	 * a non-empty host, and the reload time is positive.
	 */
	private void validateConfiguration() throws InitializationException {
		if (importFilePattern == null) {
			throw new InitializationException("Missing import file pattern");
		}
		if (importSource == ImportSource.FTP) {
			if (ftpHost == null || ftpHost.isEmpty()) {
				throw new InitializationException("Missing host for FTP import");
			}
		}
		if (reloadSeconds <= 0) {
			throw new InitializationException("Illegal value for import reload time (must be positive)");
		}
	}

	protected abstract void validate() throws InitializationException;

	private Pattern getPattern(String pattern) {
		return pattern != null && !pattern.isEmpty() ? Pattern.compile(pattern) : null;
	}

	public ImportSource getImportSource() {
		return importSource;
	}

	public ImportFileFormat getImportFileFormat() {
		return importFileFormat;
	}

	public String getImportDirectory() {
		return importDirectory;
	}

	public Pattern getImportFilePattern() {
		return importFilePattern;
	}

	public File getConversionStylesheet() {
		return conversionStylesheet;
	}

	public boolean isDeleteFileAfterImport() {
		return deleteFileAfterImport;
	}

	public boolean isMoveFileAfterImport() {
		return moveFileAfterImport;
	}

	public String getMoveDirectory() {
		return moveDirectory;
	}

	public boolean isWriteImportReport() {
		return writeImportReport;
	}

	public String getDelimiter() {
		return delimiter;
	}

	public String getCharset() {
		return charset;
	}

	public boolean isSkipHeaderLine() {
		return skipHeaderLine;
	}

	public Integer getReloadSeconds() {
		return reloadSeconds;
	}

	public String getFtpHost() {
		return ftpHost;
	}

	public int getFtpPort() {
		return ftpPort;
	}

	public String getFtpLogin() {
		return ftpLogin;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	/**
	 * Subclasses append their own settings to the builder, which already holds the common ones,
	 * and return it.
	 */
	protected abstract StringBuilder toString(StringBuilder builder);

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(String.format("importSource = %s%n", importSource));
		builder.append(String.format("importFileFormat = %s%n", importFileFormat));
		builder.append(String.format("importDirectory = %s%n", importDirectory));
		// The pattern cannot be null here because the constructor rejects a missing one.
		builder.append(String.format("importFilePattern = %s%n", importFilePattern.pattern()));
		builder.append(String.format("deleteFileAfterImport = %b%n", deleteFileAfterImport));
		builder.append(String.format("writeImportReport = %b%n", writeImportReport));
		builder.append(String.format("moveFileAfterImport = %b%n", moveFileAfterImport));
		builder.append(String.format("moveDirectory = %s%n", moveDirectory));
		builder.append(String.format("delimiter = %s%n", delimiter));
		builder.append(String.format("charset = %s%n", charset));
		builder.append(String.format("skipHeaderLine = %b%n", skipHeaderLine));
		builder.append(String.format("reloadSeconds = %d%n", reloadSeconds));

		// FTP settings
		builder.append(String.format("ftpHost = %s%n", ftpHost));
		builder.append(String.format("ftpPort = %d%n", ftpPort));
		builder.append(String.format("ftpLogin = %s%n", ftpLogin));
		// Only a placeholder is written, never the password value.
		builder.append(String.format("ftpPassword = (hidden)"));

		return toString(builder).toString();
	}

}
