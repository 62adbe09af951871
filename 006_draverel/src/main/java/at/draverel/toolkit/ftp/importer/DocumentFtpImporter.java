/*
 * Fetches files matching a filename pattern from an FTP source directory through
 * FtpConnection.importFromFtp and keeps the returned map of DOM documents for later reading.
 * importFromFtp has to run before getImportedDocuments is useful, and both are synchronized on the
 * instance, so a reader waits for an import that is in progress.
 */
package at.draverel.toolkit.ftp.importer;

import at.draverel.toolkit.ftp.FtpConnection;

import java.util.Map;

import org.w3c.dom.Document;

public class DocumentFtpImporter extends FtpImporter {

    private final FtpConnection ftpConnection;
    private final String sourceDirectory;
    private final String filenamePattern;
    private final boolean unzipAfterDownload;
    private final String infos;

    /**
     * Null until the first importFromFtp call; each later call replaces the whole map instead of
     * merging into it.
     */
    private Map<String, Document> importedDocuments;

    public DocumentFtpImporter(final FtpConnection ftpConnection, final String sourceDirectory, final String filenamePattern,
                               final boolean unzipAfterDownload, final String infos) {
        this.ftpConnection = ftpConnection;
        this.sourceDirectory = sourceDirectory;
        this.filenamePattern = filenamePattern;
        this.unzipAfterDownload = unzipAfterDownload;
        this.infos = infos;
    }

    @Override
    public synchronized void importFromFtp() throws Exception {
        this.importedDocuments = this.ftpConnection.importFromFtp(this.sourceDirectory, this.filenamePattern,
                this.unzipAfterDownload, this.infos);
    }

    public synchronized Map<String, Document> getImportedDocuments() {
        return this.importedDocuments;
    }
}
