/*
 * Captures every argument of a file-list FTP upload when it is constructed and replays them
 * unchanged to FtpConnection.exportToFtp when exportToFtp is called, so an upload can be set up in
 * one place and run later through the FtpExporter type.
 */
package at.draverel.toolkit.ftp.exporter;

import at.draverel.toolkit.ftp.FtpConnection;

import java.io.File;
import java.util.List;

public class FileListFtpExporter extends FtpExporter {

    private final FtpConnection ftpConnection;
    private final String directory;
    private final List<File> files;
    private final boolean zipBeforeUpload;
    private final String infos;
    private final int numberOfItems;

    public FileListFtpExporter(final FtpConnection ftpConnection, final String directory, final List<File> files,
                               final boolean zipBeforeUpload, final String infos, final int numberOfItems) {
        this.ftpConnection = ftpConnection;
        this.directory = directory;
        this.files = files;
        this.zipBeforeUpload = zipBeforeUpload;
        this.infos = infos;
        this.numberOfItems = numberOfItems;
    }

    @Override
    public void exportToFtp() throws Exception {
        // Any exception from the connection reaches the caller unchanged; nothing here retries or
        // catches it.
        this.ftpConnection.exportToFtp(this.directory, this.files, this.zipBeforeUpload, this.infos, this.numberOfItems);
    }
}
