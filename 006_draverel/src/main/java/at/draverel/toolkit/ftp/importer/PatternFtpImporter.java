/*
 * Fetches files matching a filename pattern from an FTP source directory into a destination
 * directory by delegating to FtpConnection.importFromFtp, passing flags for unzipping, skipping
 * equal files and deleting after import. The int that call returns is stored in importedFiles, and
 * because both methods lock the instance, getImportedFiles gives the result of the latest
 * completed import, or 0 before any has run.
 */
package at.draverel.toolkit.ftp.importer;

import at.draverel.toolkit.ftp.FtpConnection;

public class PatternFtpImporter extends FtpImporter {

    private final FtpConnection ftpConnection;
    private final String sourceDirectory;
    private final String filenamePattern;
    private final String destinationDirectory;
    private final boolean unzipAfterDownload;
    private final boolean skipEqualFiles;
    private final boolean deleteFilesAfterImport;

    /**
     * Overwritten, not accumulated: imports returning 3 and then 5 leave 5, not 8.
     */
    private int importedFiles;

    public PatternFtpImporter(final FtpConnection ftpConnection, final String sourceDirectory, final String filenamePattern,
                              final String destinationDirectory, final boolean unzipAfterDownload, final boolean skipEqualFiles,
                              final boolean deleteFilesAfterImport) {
        this.importedFiles = 0;

        this.ftpConnection = ftpConnection;
        this.sourceDirectory = sourceDirectory;
        this.filenamePattern = filenamePattern;
        this.destinationDirectory = destinationDirectory;
        this.unzipAfterDownload = unzipAfterDownload;
        this.skipEqualFiles = skipEqualFiles;
        this.deleteFilesAfterImport = deleteFilesAfterImport;
    }

    @Override
    public synchronized void importFromFtp() throws Exception {
        // If the connection throws, the assignment never happens and the field keeps its previous
        // value.
        this.importedFiles = this.ftpConnection.importFromFtp(this.sourceDirectory, this.filenamePattern, this.destinationDirectory,
                this.unzipAfterDownload, this.skipEqualFiles, this.deleteFilesAfterImport);
    }

    public synchronized int getImportedFiles() {
        return this.importedFiles;
    }
}
