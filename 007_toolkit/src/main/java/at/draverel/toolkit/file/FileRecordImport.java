/*
 * Imports each file in a local directory whose name fully matches the configured pattern. Each
 * file is read under a shared lock into a fresh report, then optionally deleted or moved, and its
 * report is written beside it. The stream is closed before the delete or move, so the lock is
 * released first.
 */
package at.draverel.toolkit.file;

import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.log.ESLLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class FileRecordImport<R extends AbstractImportReport<?, ? extends Enum<?>>> implements RecordImport {

	static ESLLogger logger = ESLLogger.getLogger(FileRecordImport.class);

	private final RecordReader<R> recordReader;
	private final CsvConfiguration configuration;

	public FileRecordImport(RecordReader<R> recordReader, CsvConfiguration configuration) {
		this.recordReader = recordReader;
		this.configuration = configuration;
	}

	@Override
	public void importRecords() throws ImportRecordException {
		File directory = getImportDirectory();
		Pattern filePattern = configuration.getImportFilePattern();

		if (!directory.exists()) {
			// A missing directory fails the whole run before any file is read.
			throw new ImportRecordException("Import directory %s does not exists", directory.getPath());
		}

		for (File file : directory.listFiles()) {
			if (file != null) {
				// matches() needs the whole name to fit the pattern, not just a part of it.
				if (filePattern.matcher(file.getName()).matches()) {
					logger.debug("Importing from file %s", file.getName());
					R report = recordReader.createNewReport();
					FileInputStream inputStream = null;
					try {
						inputStream = new FileInputStream(file);
						// Acquire shared lock
						inputStream.getChannel().lock(0, Long.MAX_VALUE, true);
						// Import data records
						recordReader.readRecords(file.getName(), inputStream, report, Collections.<String, String> emptyMap());
						// Closed (and unlocked) before the file is deleted or moved
						StreamUtils.close(inputStream);
						// Delete input file
						if (configuration.isDeleteFileAfterImport()) {
							try {
								if (!file.delete()) {
									logger.warn("Failed to delete %s", file.getName());
								}
							} catch (SecurityException exc) {
								logger.warn("Failed to delete %s", file.getName());
							}
						}
						// Move input file
						if (configuration.isMoveFileAfterImport() && !configuration.isDeleteFileAfterImport()) {
							try {
								if (configuration.getMoveDirectory() == null) {
									throw new IOException("No move directory configured");
								}
								File destFile = new File(new File(configuration.getMoveDirectory()), file.getName());
								if (destFile.exists()) {
									// An existing file of the same name in the target directory is
									// removed first, so the move replaces it.
									FileUtils.deleteQuietly(destFile);
								}
								FileUtils.moveFileToDirectory(file, new File(configuration.getMoveDirectory()), true);
							} catch (IOException exc) {
								logger.warn("Failed to move file %s to %s", file.getName(), configuration.getMoveDirectory());
								logger.logExceptionIfDebugEnabled(exc);
							}
						}
						// Write import report
						if (configuration.isWriteImportReport()) {
							try {
								// The report goes into the import directory, named from the import
								// file: orders.csv becomes orders_report_ followed by a
								// yyyyMMddHHmmss timestamp and .csv.
								File reportFile = new File(directory, AbstractImportReport.getReportFileNameFromImportFileName(file
										.getName()));
								report.writeToFile(reportFile);
							} catch (Exception exc) {
								logger.warn("Failed to write import report");
							}
						}
					} catch (ImportRecordException exc) {
						throw exc;
					} catch (Exception exc) {
						throw new ImportRecordException(exc);
					} finally {
						StreamUtils.close(inputStream);
					}
				}
			}
		}
	}

	private File getImportDirectory() {
		String directory = configuration.getImportDirectory();
		// An unset or empty directory means the process working directory.
		return directory != null && !directory.isEmpty() ? new File(directory) : new File(".");
	}

}
