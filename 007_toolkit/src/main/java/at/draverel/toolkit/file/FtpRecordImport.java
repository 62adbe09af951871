/*
 * Imports matching files from an FTP server: connects in passive mode, logs in when both
 * credentials are set, checks the last reply and changes to the configured directory. Each fully
 * matching file is streamed into the record reader with a fresh report, then optionally deleted,
 * and its report is uploaded beside it. Commons Net requires completePendingCommand after every
 * transfer stream, so that call follows both download and upload. The first failing file ends the
 * run, and finally disconnects.
 */
package at.draverel.toolkit.file;

import at.draverel.toolkit.StreamUtils;
import at.draverel.toolkit.log.ESLLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.util.Collections;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpRecordImport<R extends AbstractImportReport<?, ? extends Enum<?>>> implements RecordImport {

	static ESLLogger logger = ESLLogger.getLogger(FtpRecordImport.class);

	private final RecordReader<R> recordReader;
	private final CsvConfiguration configuration;

	public FtpRecordImport(RecordReader<R> recordReader, CsvConfiguration configuration) {
		this.recordReader = recordReader;
		this.configuration = configuration;
	}

	@Override
	public void importRecords() throws ImportRecordException {
		String host = configuration.getFtpHost();
		int port = configuration.getFtpPort();
		String username = configuration.getFtpLogin();
		String password = configuration.getFtpPassword();
		String directory = configuration.getImportDirectory();
		Pattern filePattern = configuration.getImportFilePattern();

		FTPClient ftpClient = null;
		try {
			// Connect to FTP host, login, change to directory
			ftpClient = connect(host, port, username, password);
			if (ftpClient == null) {
				throw new ImportRecordException("Could not connect to FTP host");
			}
			logger.debug("Connected to %s", ftpClient.getRemoteAddress().toString());
			// Login is skipped unless both username and password are set.
			if (username != null && password != null) {
				if (!ftpClient.login(username, password)) {
					throw new ImportRecordException("Could not login to FTP host");
				}
			}
			// Check the reply code to verify success
			int reply = ftpClient.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				throw new ImportRecordException("FTP host refused connection (reply code was %d)", reply);
			}
			if (directory != null && !directory.isEmpty()) {
				// An unset directory keeps the login directory; a failed change aborts before any
				// listing.
				if (!ftpClient.changeWorkingDirectory(directory)) {
					throw new ImportRecordException("Failed to change to directory %s", directory);
				}
			}

			// Import individual data files
			for (FTPFile file : ftpClient.listFiles()) {
				if (file != null) {
					if (filePattern.matcher(file.getName()).matches()) {
						// Report for storing import results
						R report = recordReader.createNewReport();
						InputStream inputStream = null;
						try {
							// Download input file
							logger.info("Downloading file %s", file.getName());
							inputStream = ftpClient.retrieveFileStream(file.getName());
							if (inputStream == null) {
								throw new ImportRecordException("Failed to download import file %s (Could not open stream)",
										file.getName());
							}
							// Import data records from file
							recordReader.readRecords(file.getName(), inputStream, report, Collections.<String, String> emptyMap());
							// Check reply code when finished
							boolean success = ftpClient.completePendingCommand();
							int replyCode = ftpClient.getReplyCode();
							if (success && FTPReply.isPositiveCompletion(replyCode)) {
								logger.info("Import of file %s finished", file.getName());
							} else {
								throw new ImportRecordException("Failed to download import file %s (reply code was %d)",
										file.getName(), replyCode);
							}
							// Delete import file from server if desired
							if (configuration.isDeleteFileAfterImport()) {
								// Deletion happens only after the download was confirmed; a failed
								// delete is only logged.
								if (!ftpClient.deleteFile(file.getName())) {
									logger.warn("Failed to delete %s", file.getName());
								}
							}
							// Upload import report to server
							if (configuration.isWriteImportReport()) {
								// Same naming as local imports, e.g. orders.csv becomes
								// orders_report_ plus a yyyyMMddHHmmss timestamp and .csv, stored
								// in the current server directory.
								String reportFileName = AbstractImportReport.getReportFileNameFromImportFileName(file.getName());
								logger.info("Writing import report to %s", reportFileName);
								OutputStream outputStream = null;
								try {
									outputStream = ftpClient.storeFileStream(reportFileName);
									if (outputStream != null) {
										report.writeTo(outputStream);
										// The upload stream must be closed before
										// completePendingCommand, or the server does not finish
										// the transfer and send its reply.
										outputStream.close();
										success = ftpClient.completePendingCommand();
										replyCode = ftpClient.getReplyCode();
										if (success && FTPReply.isPositiveCompletion(replyCode)) {
											logger.info("Import report upload finished");
										} else {
											// Upload problems are only logged and do not stop the
											// import.
											logger.warn("Failed to upload import report (reply code was %d)", replyCode);
										}
									} else {
										logger.warn("Failed to upload import report (Could not open stream)", reportFileName);
									}
								} finally {
									StreamUtils.close(outputStream);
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
		} catch (IOException exc) {
			throw new ImportRecordException(exc);
		} finally {
			disconnect(ftpClient);
		}
	}

	private FTPClient connect(String host, int port, String username, String password) throws SocketException, IOException {
		FTPClient ftpClient = new FTPClient();
		ftpClient.connect(host, port);
		// Passive mode is set on the client after connecting, so later data connections are opened
		// by the client.
		ftpClient.enterLocalPassiveMode();
		return ftpClient;
	}

	private void disconnect(FTPClient ftpClient) {
		if (ftpClient != null && ftpClient.isConnected()) {
			try {
				logger.debug("Disconnecting from %s", ftpClient.getRemoteAddress().toString());
				ftpClient.disconnect();
			} catch (Exception exc) {
				logger.logException(exc);
			}
		}
	}

}
